/*
 * Models a concurrency limit as either one shared unlimited value or a positive integer limit. Its
 * factories parse the text form used in PAC files and the integer form used in JSON. Equality goes
 * through getEssence: two limited values are equal when their integers match, and the unlimited
 * value equals only itself. hashCode follows the same split.
 */
package ucd.pacc.model;

import ucd.pacc.util.Util;

/** Number of tasks that can be running at the same time. */
public abstract class Concurrency {
	private static final Unlimited UNLIMITED = new Unlimited();
	
	private static class Unlimited extends Concurrency {
		private Unlimited() {}
		
		@Override
		public int getValue() {
			// -1 is the JSON form of unlimited, the same value createFromJsonString maps back to
			// this instance.
			return -1;
		}
		
		@Override
		public String toString() {
			return "unlimited";
		}
		
		@Override
		public int hashCode() {
			return 183923801;
		}

		/**
		 * The single shared instance is its own essence, so equals reduces to identity for
		 * unlimited.
		 */
		@Override
		protected Object getEssence() {
			return this;
		}
	}
	
	private static class Limited extends Concurrency {
		final int value;
		
		private Limited(int value) {
			// Zero and negatives are rejected here, so -1 can only ever mean unlimited.
			if (value <= 0) {
				throw new IllegalArgumentException("concurrency is not a positive integer: value=" + value);
			}
			this.value = value;
		}

		@Override
		public int getValue() {
			return this.value;
		}

		@Override
		public String toString() {
			return String.valueOf(value);
		}

		@Override
		public int hashCode() {
			return Integer.hashCode(value);
		}
		
		@Override
		protected Object getEssence() {
			return this.value;
		}
	}
	
	/**
	 * Accepts exactly "unlimited" or a positive integer. "8" gives a limit of 8. "0" throws
	 * IllegalArgumentException from the Limited constructor, and non-numeric text throws
	 * NumberFormatException.
	 */
	public static Concurrency createFromPacString(String unlimitedOrPositiveInt) {
		if (unlimitedOrPositiveInt.equals("unlimited")) {
			return Concurrency.unlimited();
		}
		return Concurrency.limited(Integer.parseInt(unlimitedOrPositiveInt));
	}
	
	
	/**
	 * "-1" maps to unlimited and "5" to a limit of 5. "0" or "-3" throw IllegalArgumentException.
	 * Non-numeric text is rethrown as IllegalArgumentException with the parse error as its cause.
	 */
	public static Concurrency createFromJsonString(String integer) {
		try {
			int val = Integer.parseInt(integer);
			if (val == -1) {
				return Concurrency.unlimited();
			}
			if (val <= 0) {
				throw new IllegalArgumentException("concurrency is not unlimited or positive integer: value=" + integer);
			}
			return Concurrency.limited(val);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("concurrency is invalid: value=" + Util.quote(integer), e);
		}
	}
	
	public static Concurrency unlimited() {
		return UNLIMITED;
	}
	
	public static Concurrency limited(int value) {
		return new Limited(value);
	}
	
	/** Not meant to be subclassed outside this file. */
	private Concurrency() {}
	
	public abstract int getValue();
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if ((obj == null) || !(obj instanceof Concurrency)) {
			return false;
		} else {
			return this.getEssence().equals(((Concurrency)obj).getEssence());
		}
	}
	
	@Override
	public abstract int hashCode();
	
	protected abstract Object getEssence();
}
