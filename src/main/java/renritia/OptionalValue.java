/*
 * Abstract optional holder: subclasses report whether a value exists and return it.
 */
package renritia;

import java.io.Serializable;

public abstract class OptionalValue implements Serializable {

  public abstract boolean isPresent();

  public abstract Object get();
}
