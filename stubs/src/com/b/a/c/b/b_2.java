package com.b.a.c.b;

/**
 * Stands in for the xUtils HttpRequest, which holds the HTTP method enum (HttpMethod) under the
 * obfuscated name a.
 */
public class b_2 {
    public enum a { POST, GET }
}
