package com.b.a.b;

/**
 * Stands in for the xUtils HttpException: why a request of the HTTP client (com.b.a.a_2) failed,
 * an error status or an I/O fault.
 */
public class b extends Exception {
    public b(String detail) {
        super(detail);
    }
}
