/*
 * Builds each helper class directly and checks what it outputs or returns. Small local
 * implementations serve the interfaces: At for Position, and lambdas for JsonParser, Event and
 * Visitor. The platform wrappers are fed real InputContentInfo and EditorInfo objects, which
 * Robolectric provides.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputContentInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryClassesTest {
  /**
   * Positions ordered by offset; compareTo casts, so it only compares with other At values.
   */
  private static final class At implements Position {
    final int offset;

    At(int offset) {
      this.offset = offset;
    }

    @Override
    public int compareTo(Position other) {
      return Integer.compare(offset, ((At) other).offset);
    }
  }

  @Test
  public void longNodeWritesAndComparesItsNumber() {
    final JsonGenerator generator = new JsonGenerator();
    // The node writes its number through the generator, whose text reads back as -42.
    new LongNode(-42).serialize(generator, new SerializerProvider());
    assertEquals("-42", generator.toString());
    assertEquals(new LongNode(7), new LongNode(7));
    assertNotEquals(new LongNode(7), new LongNode(8));
    // The expected 1 matches Long.hashCode of 2^32: the high word 1 XOR the low word 0.
    assertEquals(1, new LongNode(1L << 32).hashCode());
    assertEquals(JsonToken.VALUE_NUMBER_INT, new LongNode(1).asToken());
  }

  @Test
  public void parsingContextRefusesDuplicateFieldsOnlyWithAChecker() {
    // A lambda works because close() is JsonParser's only abstract method.
    final JsonParser parser = () -> {};
    final ParsingContext context = new ParsingContext(null, 1, new DuplicateChecker(parser), 2, 1, 1);
    context.setCurrentName("x");
    context.setCurrentName("y");
    try {
      // The third name repeats the first, so the checker refuses it.
      context.setCurrentName("x");
      fail();
    } catch (Exception exception) {
      assertTrue(exception instanceof JsonParseException);
      assertEquals("Duplicate field 'x'", exception.getMessage());
      // The exception carries the parser the checker was built with.
      assertSame(parser, ((JsonParseException) exception).parser);
    }
    // The current name reads x, not y, so the name is stored even though the check throws.
    assertEquals("x", context.getCurrentName());

    // With a null checker the same name may repeat without error.
    final ParsingContext unchecked = new ParsingContext(null, 1, null, 2, 1, 1);
    unchecked.setCurrentName("x");
    unchecked.setCurrentName("x");
  }

  @Test
  public void minTrackerShowsTheLowerPositionThenMovesToTheEvent() {
    final MinTracker tracker = new MinTracker();
    final List<Position> seen = new ArrayList<>();
    tracker.min = new At(5);
    // The delegate records min at the moment it runs, showing its value during delegation.
    tracker.delegate = (writer, event) -> seen.add(tracker.min);
    final At three = new At(3);
    final At nine = new At(9);
    // Min 5, event 3: the delegate sees 3, the lower, and min stays 3.
    tracker.track(null, () -> three);
    assertSame(three, tracker.min);
    // Min 3, event 9: the delegate still sees 3, then min moves to 9, so min ends as the latest
    // event rather than the running minimum.
    tracker.track(null, () -> nine);
    assertEquals(List.of(three, three), seen);
    assertSame(nine, tracker.min);
  }

  @Test
  public void includePropertiesComparesBySet() {
    final IncludeProperties names = new IncludeProperties(Set.of("a", "b"));
    // A null set equals DEFAULT, but an empty set does not, compared either way.
    assertEquals(IncludeProperties.DEFAULT, new IncludeProperties(null));
    assertNotEquals(IncludeProperties.DEFAULT, new IncludeProperties(Set.of()));
    assertNotEquals(new IncludeProperties(Set.of()), IncludeProperties.DEFAULT);
    // Order of names does not matter, only the set.
    assertEquals(names, new IncludeProperties(Set.of("b", "a")));
    assertNotEquals(names, new IncludeProperties(Set.of("a")));
    // The expected hashes, 2 and 0, equal the number of names, with DEFAULT counting as none.
    assertEquals(2, names.hashCode());
    assertEquals(0, IncludeProperties.DEFAULT.hashCode());
    assertEquals("JsonIncludeProperties.Value(included=[a])", new IncludeProperties(Set.of("a")).toString());
  }

  @Test
  public void inputContentDelegatesToThePlatformInfo() {
    final Uri content = Uri.parse("content://images/1");
    final Uri link = Uri.parse("https://vendor.example/1");
    final ClipDescription description = new ClipDescription("image", new String[] {"image/png"});
    final InputContent wrapped = new InputContent(new InputContentInfo(content, description, link));
    assertEquals(content, wrapped.getContentUri());
    assertEquals(link, wrapped.getLinkUri());
    assertSame(description, wrapped.getDescription());
    // unwrap returns the wrapped platform object itself.
    assertSame(wrapped.info, wrapped.unwrap());
  }

  @Test
  public void editorInfoHelperSetsTheInitialSurroundingText() {
    final EditorInfo editorInfo = new EditorInfo();
    editorInfo.initialSelStart = 0;
    editorInfo.initialSelEnd = 0;
    EditorInfoHelper.setSurroundingText(editorInfo, "Bonjour");
    // With the cursor at 0, all of Bonjour follows it; asking for 20 characters returns the 7
    // there are.
    assertEquals("Bonjour", editorInfo.getInitialTextAfterCursor(20, 0).toString());
  }
}
