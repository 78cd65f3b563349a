package com.b.a.c.a;

/**
 * Stands in for the xUtils RequestCallBack. The HTTP client (com.b.a.a_2) calls one of the two on
 * the main thread: a(response) on success (onSuccess), a(error, message) on failure (onFailure).
 */
public abstract class d {
    public abstract void a(com.b.a.c.d response);

    public abstract void a(com.b.a.b.b error, String message);
}
