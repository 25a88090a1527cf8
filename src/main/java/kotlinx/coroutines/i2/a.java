/*
 * Two helpers that each hand a continuation to n0.b together with the unit value l.a. Any
 * Throwable raised on the way is wrapped by i.a and delivered to the given completion through
 * completion.h, so it does not propagate to the caller.
 */
package kotlinx.coroutines.i2;

import kotlin.Result;
import kotlin.coroutines.c_2;
import kotlin.i;
import kotlin.l;
import kotlin.p.b.p;

import kotlinx.coroutines.n0;

public final class a {
    /**
     * Passes continuation through kotlin.coroutines.intrinsics.a.b before handing it to n0.b; a
     * throw from either call goes to completion instead.
     */
    public static final void a(c_2<? super l> continuation, c_2<?> completion) {
        try {
            c_2 intercepted = kotlin.coroutines.intrinsics.a.b(continuation);
            Result.a companion = Result.e;
            l unit = l.a;
            Result.a(unit);
            n0.b(intercepted, unit);
        } catch (Throwable throwable) {
            Result.a companion = Result.e;
            Object failure = i.a(throwable);
            Result.a(failure);
            completion.h(failure);
        }
    }

    /**
     * Same path as a, except the continuation is first built by intrinsics.a.a from the block, its
     * argument r and completion, so a throw while building it also reaches completion.
     */
    public static final <R, T> void b(p<? super R, ? super c_2<? super T>, ? extends Object> receiver, R r, c_2<? super T> completion) {
        try {
            c_2 intercepted = kotlin.coroutines.intrinsics.a.b(kotlin.coroutines.intrinsics.a.a(receiver, r, completion));
            Result.a companion = Result.e;
            l unit = l.a;
            Result.a(unit);
            n0.b(intercepted, unit);
        } catch (Throwable throwable) {
            Result.a companion = Result.e;
            Object failure = i.a(throwable);
            Result.a(failure);
            completion.h(failure);
        }
    }
}
