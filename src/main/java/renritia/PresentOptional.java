/*
 * An OptionalValue that always reports present and returns the wrapped value, comparing and
 * hashing by that value.
 */
package renritia;

public final class PresentOptional extends OptionalValue {

  public final Object value;

  public PresentOptional(Object value) {
    this.value = value;
  }

  @Override
  public boolean isPresent() {
    return true;
  }

  @Override
  public Object get() {
    return value;
  }

  @Override
  public boolean equals(Object obj) {
    return (obj instanceof PresentOptional other) && value.equals(other.value);
  }

  @Override
  public int hashCode() {
    // Adds a fixed constant to the value's hash, so equal values still give equal hashes.
    return 1502476572 + value.hashCode();
  }

  @Override
  public String toString() {
    return "Optional.of(" + value + ")";
  }
}
