// Stand-in for ActiveAndroid (com.activeandroid): a small working replacement on the Android
// framework's SQLite, written for the calls this app makes.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the table of a {@link com.activeandroid.Model} class; without it the simple class name is used. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name();
}
