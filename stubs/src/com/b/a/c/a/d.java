package com.b.a.c.a;
/** SKELETON stand-in. */
public abstract class d { public abstract void a(com.b.a.c.d response); public abstract void a(com.b.a.b.b error, String message); }
