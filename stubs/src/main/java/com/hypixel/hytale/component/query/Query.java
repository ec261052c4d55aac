// Stand-in of the game server's ECS: which entities a system or a scan applies to.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Ref;

import java.util.Arrays;

public interface Query<S> {
    boolean test(Ref<S> ref);

    @SafeVarargs
    static <S> Query<S> and(Query<S>... queries) {
        return ref -> Arrays.stream(queries).allMatch(q -> q.test(ref));
    }
}
