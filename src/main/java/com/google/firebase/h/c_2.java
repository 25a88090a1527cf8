package com.google.firebase.h;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements h {

  private final String a;
  private final d_2 b;

  /**
   * The injected set is joined once here, so the stored string never changes afterwards; the
   * second source is read again on every call to a().
   */
  c_2(Set<f_2> infoProviders, d_2 infoProvider) {
    this.a = d(infoProviders);
    this.b = infoProvider;
  }

  public static com.google.firebase.components.d_2<h> b() {
    com.google.firebase.components.d_2.b_2<h> builder = com.google.firebase.components.d_2.a(h.class);
    builder.b(n.f(f_2.class));
    builder.e(b_2.b());
    return builder.c();
  }

  /** Joins the entries of the set, each written as its two parts separated by a slash. */
  private static String d(Set<f_2> infoProviders) {
    // Example: entries ("x","1") and ("y","2") give "x/1 y/2"; an empty set gives an empty string.
    // Order follows the set's iterator.
    StringBuilder builder = new StringBuilder();

    Iterator<f_2> iterator = infoProviders.iterator();

    while (iterator.hasNext()) {
      f_2 provider = iterator.next();
      builder.append(provider.b());
      builder.append('/');
      builder.append(provider.c());

      // One space character between all providers.
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }

    return builder.toString();
  }

  /**
   * Returns the joined string of the injected entries, followed by the entries of the second
   * source when it has any.
   */
  @Override
  public String a() {
    // If the injected set was empty but the second one is not, the result begins with the joining
    // space.
    if (b.b().isEmpty()) {
      return a;
    }
    return a + " " + d(b.b());
  }
}
