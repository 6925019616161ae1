/*
 * Two static helpers: a wraps an iterator in e and returns it as an a, and b copies a b_2 into a
 * list.
 */
package kotlin.h;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class c_2 extends f {
    @NotNull
    public static <T> b_2<T> a(@NotNull Iterator<? extends T> it) {
        kotlin.jvm.b.c_2.d(it, "$this$asSequence");
        e iteratorSequence = new e(it);
        kotlin.jvm.b.c_2.d(iteratorSequence, "$this$constrainOnce");
        // If the e is already an a it is returned cast, otherwise it is wrapped in a new a.
        return (Object) iteratorSequence instanceof a ? (a) (Object) iteratorSequence : new a<>(iteratorSequence);
    }

    @NotNull
    public static <T> List<T> b(@NotNull b_2<? extends T> sequence) {
        kotlin.jvm.b.c_2.d(sequence, "$this$toList");
        kotlin.jvm.b.c_2.d(sequence, "$this$toMutableList");
        ArrayList list = new ArrayList<>();
        kotlin.jvm.b.c_2.d(sequence, "$this$toCollection");
        kotlin.jvm.b.c_2.d(list, "destination");
        // Elements are copied in iteration order, and the list is passed to kotlin.e.a.a for the
        // returned value.
        for (Iterator<? extends T> iterator = sequence.iterator(); iterator.hasNext();) {
            Object element = iterator.next();
            list.add(element);
        }
        return kotlin.e.a.a(list);
    }
}
