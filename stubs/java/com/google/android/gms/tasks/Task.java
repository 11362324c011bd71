package com.google.android.gms.tasks;

import java.util.concurrent.CompletableFuture;

/** Stand-in for Play services' Task (com.google.android.gms:play-services-tasks): a result that arrives later. */
public final class Task<T> {
    final CompletableFuture<T> future = new CompletableFuture<>();
    Task() {}
}
