package com.b.a;
/** SKELETON stand-in. */
public class a_2 { public void a(com.b.a.c.b.b_2.a method, String url, com.b.a.c.c params, com.b.a.c.a.d callback) { } }
