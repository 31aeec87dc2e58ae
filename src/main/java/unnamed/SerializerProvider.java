/*
 * Empty context object passed along to ValueNode.serialize calls.
 */
package unnamed;

public class SerializerProvider {
}
