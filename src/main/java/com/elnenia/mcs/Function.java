package com.elnenia.mcs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Task Annotation: Specifies a task.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Function {
	/**
	 * The name is required; test and control default to false.
	 */
	String name(); // Task name
   boolean test() default false;
   boolean control() default false;
}
