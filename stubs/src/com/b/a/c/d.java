package com.b.a.c;

/**
 * Stands in for the xUtils ResponseInfo: the field a (result) holds the answer's body text.
 */
public class d {
    public Object a;
}
