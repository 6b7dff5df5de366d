/*
 * Builds lookup maps from enum constants, keyed by ids that a caller-supplied function derives,
 * either on one level or grouped under a parent key, and checks the ids while building. Each id
 * may first be passed to a tester such as IntRangeTester or StringLengthTester, which throws a
 * SysCtlException when the value lies outside an inclusive range; constants marked DoNotTest skip
 * that step. All duplicate ids are gathered into one description and thrown together after the
 * scan. The lookup helpers read the resulting maps and return null when a key is missing.
 */
package com.zenmerel.newton.embedded.sysctl.utility.enums;

import com.google.common.collect.ImmutableMap;
import com.renrofen.tan.error.FatalError;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class Enums {


	/**
	 * An enum constant carrying this annotation is skipped by the tester passed to collate, but it
	 * still takes part in the duplicate check.
	 */
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	static public @interface DoNotTest{}
	
	
	
	/**
	 * Bounds are inclusive: with min 0 and max 255, a value of 255 passes and 256 throws. A null
	 * value throws a NullPointerException before the range check.
	 */
	static public class IntRangeTester<T> implements BiConsumer<T, Integer> {

		private int max, min;


		public IntRangeTester(final int min, final int max) {
			this.min = min;
			this.max = max;
		}


		@Override
		public void accept(final T obj, final Integer val) {
			Objects.requireNonNull( val );
			if (min <= val && val <= max)
				return;

			ExceptionDescription ed = Explain.msg( "invalid range!\n" );
			ed.msg( "\t'%s' has an invalid id '%s'\n", obj, val );
			ed.msg( "\texpected id in range [%d,%d]\n", min, max );
			throw ed.create( SysCtlException::new );
		}

	}


	/**
	 * Checks the string's length, not its content, against the inclusive range [min, max]; with
	 * min 1 and max 8, an empty string throws.
	 */
	static public class StringLengthTester<E> implements BiConsumer<E, String> {

		private int max, min;


		public StringLengthTester(final int min, final int max) {
			this.min = min;
			this.max = max;
		}


		@Override
		public void accept(final E obj, final String val) {
			Objects.requireNonNull( val );
			if (min <= val.length() && val.length() <= max)
				return;

			ExceptionDescription ed = Explain.msg( "invalid size!\n" );
			ed.msg( "\t'%s' has an invalid length '%s'\n", obj, val );
			ed.msg( "\texpected length in range [%d,%d]\n", min, max );
			throw ed.create( SysCtlException::new );
		}

	}


	/**
	 * Example: if constants A and B both map to id 3, A keeps the entry and B is not stored. The
	 * description records A and B with id 3, and the loop goes on to collect any further clashes.
	 * The exception is thrown only after every constant has been tested.
	 */
	static public <E extends Enum<E>,I> Map<I,E> collate(final Class<E> type, final Function<E,I> function, final BiConsumer<E,I> tester) {
		ExceptionDescription ed = null;
		final Map<I,E> cache = new HashMap<>();

		for (E obj: type.getEnumConstants()) {
			final I id = function.apply( obj );
			collateTest(obj, id, tester);

			E dup = cache.get( id );
			if (dup == null)
				cache.put( id, obj );

			else {
				if (ed == null)
					ed = Explain.msg( "detected duplicates!\n" );
				ed.msg( "\t'%s' and '%s' have id '%s'\n", dup, obj, id );
			}
		}

		if (ed != null)
			throw ed.create( SysCtlException::new );
		return Collections.unmodifiableMap( cache );
	}


	/**
	 * Like the single-level collate, except ids only have to be unique within the same parent.
	 * Inner maps become Guava ImmutableMaps, which reject null keys and values.
	 */
	static public <E extends Enum<E>,I,P>  Map<P,Map<I,E>> collate(final Class<E> type, final Function<E,P> functionParent, final Function<E,I> functionValue, final BiConsumer<E,I> tester) {
		ExceptionDescription ed = null;
		final Map<P,Map<I,E>> cache = new HashMap<>();

		for (E obj: type.getEnumConstants()) {
			final P parent = functionParent.apply( obj );
			final I id     = functionValue.apply( obj );
			collateTest(obj, id, tester);

			// Inner maps are created on first use for each parent, so the same id under two
			// different parents is allowed.
			Map<I,E> map = cache.get( parent );
			if (map == null) {
				map = new HashMap<>();
				cache.put( parent, map );
			}

			E dup = map.get( id );
			if (dup == null)
				map.put( id, obj );

			else {
				if (ed == null)
					ed = Explain.msg( "detected duplicates!\n" );
				ed.msg( "\tunder '%s'", parent );
				ed.msg( "'%s' and '%s' have id '%s'\n", dup, obj, id );
			}
		}

		if (ed != null)
			throw ed.create( SysCtlException::new );

		// Inner maps are copied only after the duplicate check has passed, so the returned
		// structure is read-only on both levels.
		cache.replaceAll( (key,map) -> ImmutableMap.copyOf( map ) );
		return Collections.unmodifiableMap( cache );
	}


	/**
	 * Returns null both when the parent is unknown and when the id is absent under that parent.
	 */
	static public <I,E,F> F lookup(final Map<E,Map<I,F>> cache, final E parent, final I id) {
		Map<I,F> map = cache.get( parent );
		if (map == null)
			return null;
		return map.get( id );
	}


	static public <I,E> E lookup(final Map<I,E> cache, final I id) {
		return cache.get( id );
	}


	/**
	 * The annotation sits on the constant's public field, so it is looked up by the constant's
	 * name; a null tester disables all testing.
	 */
	private static <I,F extends Enum<F>> void collateTest(final F obj, final I id, final BiConsumer<F,I> tester) {
		if (tester == null)
			return;

		try {
			final Field field = obj.getClass().getField( obj.name() );
			if (field.getAnnotation( DoNotTest.class ) != null)
				return;

		} catch (NoSuchFieldException | SecurityException ex) {
			new FatalError( "why even!", ex );
		}

		tester.accept( obj, id );
	}


	private Enums() {}

}
