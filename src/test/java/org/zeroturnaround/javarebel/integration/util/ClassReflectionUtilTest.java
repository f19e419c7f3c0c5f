/*
 * Checks the reflection helpers on a small hierarchy in which Child extends Base and implements
 * Named and Comparable, while Base brings Serializable.
 */
package org.zeroturnaround.javarebel.integration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ClassReflectionUtilTest {

  interface Named {
  }

  static class Base implements Serializable {
  }

  static class Child extends Base implements Named, Comparable<Child> {
    private String name = "before";

    @Override
    public int compareTo(Child o) {
      return 0;
    }
  }

  @Test
  public void hierarchyHoldsSuperclassesAndInterfaces() {
    // The null entry in the array is expected to be skipped, and the result holds every superclass
    // up to Object plus the interfaces from both levels.
    assertEquals(new HashSet<Class<?>>(Arrays.asList(Child.class, Base.class, Object.class, Named.class, Comparable.class, Serializable.class)),
        ClassReflectionUtil.getClassHierarchies(new Class<?>[] { Child.class, null }));
    assertEquals(new HashSet<Class<?>>(Arrays.asList(Named.class, Comparable.class, Serializable.class)),
        ClassReflectionUtil.getInterfaces(Arrays.<Class<?>>asList(Child.class, Base.class)));
    // A null collection yields null, not an empty set.
    assertNull(ClassReflectionUtil.getInterfaces(null));
  }

  @Test
  public void setsAPrivateField() throws Exception {
    Child child = new Child();
    ClassReflectionUtil.setDeclaredInstanceField(child, "name", "after");
    assertEquals("after", child.name);
  }

  @Test(expected = NoSuchFieldException.class)
  public void inheritedFieldsAreNotFound() throws Exception {
    // The anonymous subclass declares no name field itself, so a lookup limited to declared fields
    // fails even though Child has one.
    ClassReflectionUtil.setDeclaredInstanceField(new Child() { }, "name", "x");
  }
}
