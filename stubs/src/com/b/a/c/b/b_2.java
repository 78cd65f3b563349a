package com.b.a.c.b;
/** SKELETON stand-in. */
public class b_2 { public enum a { POST, GET } }
