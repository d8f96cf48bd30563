package com.elnenia.mcs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Function Annotation: Specifies a function.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Function {
	/**
	 * The name is required; test and control default to false.
	 */
	String name(); // Function name
   boolean test() default false;
   boolean control() default false;
}
