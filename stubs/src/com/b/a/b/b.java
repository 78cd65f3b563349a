package com.b.a.b;
/** SKELETON stand-in. */
public class b extends Exception { }
