/*
 * A single shared factory that builds a c_2 from the container's set of f_2 entries and d_2.a().
 */
package com.google.firebase.h;

final class b_2 implements com.google.firebase.components.g {
  private static final b_2 a = new b_2();

  private b_2() {}

  public static com.google.firebase.components.g b() {
    return a;
  }

  @Override
  public Object a(com.google.firebase.components.e_2 container) {
    return new c_2(container.b(f_2.class), d_2.a());
  }
}
