/*
 * Contract for factories whose create builds a ClassFactory from a class and a ClassSpec.
 */
package factory;

import app.descriptor.ClassSpec;

public interface ClassFactory {
  public ClassFactory create(Class innerClass, ClassSpec classSpec);
}
