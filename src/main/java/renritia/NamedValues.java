package renritia;

import java.util.Arrays;

import app.holder.ValueHolder;

/**
 * Mutable collection of named values.
 */
public final class NamedValues {
  public final String name;

  // A simple linked list.
  public final ValueHolder head = new ValueHolder();
  public ValueHolder tail = head;

  public NamedValues(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    // create a reasonably sized buffer to saving a couple of resize
    StringBuilder betweenBrackets = new StringBuilder(32);

    // the name in front of all the brackets
    betweenBrackets.append(name);
    betweenBrackets.append('{');

    // no need for a separator for the first iteration, so using a simple flag
    String separator = "";
    // Entries start after the head sentinel and run until a null next link; an empty list prints
    // as name{}.
    for (ValueHolder curr = (ValueHolder) head.next; curr != null; curr = (ValueHolder) curr.next) {
      String key = (String) curr.name;
      Object value = curr.value;

      betweenBrackets.append(separator);
      // A null key prints the value alone, with no '='.
      if (key != null) {
        betweenBrackets.append(key).append('=');
      }
      // Arrays are wrapped in a one-element array so deepToString prints nested and primitive
      // contents; the outer brackets are then cut, e.g. [[1, 2]] becomes [1, 2].
      if (value != null && value.getClass().isArray()) {
        String arrayString = Arrays.deepToString(new Object[] {value});
        betweenBrackets.append(arrayString, 1,
            arrayString.length() - 1); // trim the enclosing brackets
      } else {
        betweenBrackets.append(value);
      }

      separator = ", ";
    }

    return betweenBrackets.append('}').toString();
  }
}
