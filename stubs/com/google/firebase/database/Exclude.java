// Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database; a server; not served):
// marks fields and methods that are not mapped to or from the stored data.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}
