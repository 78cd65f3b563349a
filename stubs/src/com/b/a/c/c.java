package com.b.a.c;
/** SKELETON stand-in. */
public class c { public void b(String name, String value) { } }
