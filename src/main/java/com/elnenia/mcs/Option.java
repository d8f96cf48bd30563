package com.elnenia.mcs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Option Annotation: Specifies a config option.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Option {
	String[] aliases() default {};

	/**
	 * Unless overridden, the bounds are 0 through Integer.MAX_VALUE.
	 */
	long min() default 0;
	long max() default Integer.MAX_VALUE;
}
