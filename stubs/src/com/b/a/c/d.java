package com.b.a.c;
/** SKELETON stand-in. */
public class d { public Object a; }
