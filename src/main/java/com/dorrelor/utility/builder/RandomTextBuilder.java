/*
 * Builds random strings by drawing characters uniformly, with replacement, from a pool that
 * callers fill through add() or withType(). A character added several times is drawn
 * proportionally more often. Factory methods set the Random, a seed and the pool's initial
 * capacity. build() and writeTo() pick a length in a range and then apply a case mode to each
 * drawn character. Pool changes and generation synchronize on the instance.
 */
package com.dorrelor.utility.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

public class RandomTextBuilder {

    private static final char[] numbers = "0123456789".toCharArray();
    private static final char[] alphabet = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] special = "!?@+-_&=".toCharArray();

    /**
     * Bit flags that can be OR-ed; withType adds one pool per set bit.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_NUMBERS = 0x1;
    public static final int TYPE_ALPHABET = 0x2;
    public static final int TYPE_SPECIAL = 0x4;

    public static final int MODE_UNSPECIFIED = 0;
    public static final int MODE_LOWER_CASE = 0x1;
    public static final int MODE_UPPER_CASE = 0x2;

    /**
     * Draw pool; duplicates are kept and act as weights.
     */
    private final List<Character> mChars;
    private Random mRandom;

    public static RandomTextBuilder create() {
        return new RandomTextBuilder();
    }

    public static RandomTextBuilder of(RandomTextBuilder builder) {
        return new RandomTextBuilder(builder);
    }

    /**
     * predict is only the pool's initial capacity; a negative value uses the default.
     */
    public static RandomTextBuilder with(Random random, int predict) {
        return new RandomTextBuilder(random, predict);
    }

    /**
     * Seeding the builder's own Random makes the output repeatable for the same pool and calls.
     */
    public static RandomTextBuilder with(long seed, int predict) {
        return new RandomTextBuilder(null, predict).setSeed(seed);
    }

    public static RandomTextBuilder withType(int type) {
        return withType(type, null, -1);
    }

    public static RandomTextBuilder withType(int type, long seed, int predict) {
        return withType(type, null, predict).setSeed(seed);
    }

    /**
     * TYPE_NUMBERS|TYPE_ALPHABET (3) sizes the pool for 10+26=36 characters and adds digits then
     * letters once each. TYPE_NONE gives an empty pool.
     */
    public static RandomTextBuilder withType(int type, Random random, int predict) {

        if (type == TYPE_NONE)
            return new RandomTextBuilder(random, predict);

        boolean useNumbers = (type & TYPE_NUMBERS) != 0,
                useAlphabet = (type & TYPE_ALPHABET) != 0,
                useSpecial = (type & TYPE_SPECIAL) != 0;

        int size = 0;

        if (useNumbers)
            size += numbers.length;

        if (useAlphabet)
            size += alphabet.length;

        if (useSpecial)
            size += special.length;

        size = Math.max(size, predict);
        RandomTextBuilder builder = new RandomTextBuilder(random, size);

        if (useNumbers)
            builder.add(numbers, 1);

        if (useAlphabet)
            builder.add(alphabet, 1);

        if (useSpecial)
            builder.add(special, 1);

        return builder;
    }

    private RandomTextBuilder() {
        this(null, -1);
    }
    /**
     * With no Random supplied a new one is made; getRandom also recreates it lazily if it is still
     * null.
     */
    private RandomTextBuilder(Random random, int predict) {

        if (random == null) {
            try {
                random = new Random();
            }catch (Throwable tr) {
                tr.printStackTrace();
            }
        }

        mChars = predict >= 0 ?
                new ArrayList<Character>(predict):
                new ArrayList<Character>();

        mRandom = random;
    }

    private RandomTextBuilder(RandomTextBuilder builder) {
        // Uses the source pool's size as capacity, then copies its pool and Random through
        // applyTo.
        this(builder != null ? builder.mRandom : null, builder != null ? builder.mChars.size() : -1);

        if (builder != null)
            builder.applyTo(this);
    }


    /**
     * Copies this pool and the same Random reference into the target. The copy is taken under this
     * monitor and written under the target's, so the two are never held at once.
     */
    public RandomTextBuilder applyTo(RandomTextBuilder builder) {

        if (builder == null || builder == this)
            return this;

        List<Character> chars;
        synchronized (this) {
            chars = new ArrayList<Character>(mChars);
        }

        synchronized (builder) {

            builder.mRandom = mRandom;
            builder.mChars.clear();
            builder.mChars.addAll(chars);
        }

        return this;
    }

    public Random getRandom() {
        Random random = mRandom;
        if (random == null)
            mRandom = random = new Random();

        return random;
    }

    /**
     * Passing null installs a fresh Random through getRandom.
     */
    public RandomTextBuilder setRandom(Random random) {
        mRandom = random;
        getRandom();
        return this;
    }

    public RandomTextBuilder setSeed(long seed) {
        getRandom().setSeed(seed);
        return this;
    }

    public synchronized RandomTextBuilder clear() {
        mChars.clear();
        return this;
    }

    public RandomTextBuilder add(Character c) {
        return add(c, 1);
    }

    /**
     * A repeat of zero or less adds nothing; a repeat of 3 makes the character three times as
     * likely as a single entry.
     */
    public synchronized RandomTextBuilder add(Character c, int repeat) {

        if (c == null)
            return this;

        for (int i=0; i<repeat; i++) {
            mChars.add(c);
        }

        return this;
    }

    public RandomTextBuilder add(Collection<Character> chars) {
        return add(chars, 1);
    }

    public synchronized RandomTextBuilder add(Collection<Character> chars, int repeat) {

        if (chars == null)
            return this;

        for (int i=0; i<repeat; i++) {
            mChars.addAll(chars);
        }

        return this;
    }

    public RandomTextBuilder add(Character[] chars) {
        return add(chars, 1);
    }

    public synchronized RandomTextBuilder add(Character[] chars, int repeat) {

        if (chars == null)
            return this;

        List<Character> list = Arrays.asList(chars);

        for (int i=0; i<repeat; i++) {
            mChars.addAll(list);
        }

        return this;
    }


    public RandomTextBuilder add(char[] chars) {
        return add(chars, 1);
    }
    public synchronized RandomTextBuilder add(char[] chars, int repeat) {

        if (chars == null)
            return this;

        for (int i=0; i<repeat; i++) {
            for (char c: chars) {
                mChars.add(c);
            }
        }

        return this;
    }

    /**
     * Mode 0 is unspecified, so each character's case is chosen at random.
     */
    public StringBuilder build(int minLength, int maxLength) {
        return writeTo(null, minLength, maxLength, 0);
    }

    public StringBuilder build(int length) {
        return writeTo(null, length, 0);
    }

    public StringBuilder buildWithMode(int minLength, int maxLength, int mode) {
        return writeTo(null, minLength, maxLength, mode);
    }

    public StringBuilder buildWithMode(int length, int mode) {
        return writeTo(null, length, mode);
    }

    public synchronized StringBuilder writeTo(StringBuilder builder, final int minLength, final int maxLength, final int mode) {

        // Negative bounds clamp to 0 and a max below min becomes min. For min 3 and max 5, 3 +
        // nextInt(3) gives a length of 3 to 5.
        int min = Math.max(minLength, 0),
                max = Math.max(maxLength, min);

        int length = min != max ? min + getRandom().nextInt(max - min + 1) : min;
        return writeTo(builder, length, mode);

    }

    /**
     * Only lower set gives lowercase and only upper set gives uppercase; neither or both make
     * unspecified true.
     */
    public synchronized StringBuilder writeTo(StringBuilder builder, final int length, final int mode) {

        boolean upper = false,
                lower = (mode & MODE_LOWER_CASE) != 0,
                unspecified = !((mode & MODE_UPPER_CASE) != 0 ^ lower);

        if (!unspecified) {
            if (lower)
                upper = false;
            else
                upper = true;
        }

        List<Character> chars = mChars;
        // The pool must be non-empty for any positive length, since nextInt requires a positive
        // bound.
        int size = chars.size();
        Random random = getRandom();

        if (builder == null)
            builder = new StringBuilder(length);

        for (int i=0; i<length; i++) {

            char c = chars.get(random.nextInt(size));

            if (unspecified) {
                // Neither or both modes set: pick the case randomly
                if (random.nextBoolean())
                    c = Character.toLowerCase(c);
                // The second draw decides the result: true forces uppercase, while false keeps the
                // first draw's lowercase or the original case.
                if (random.nextBoolean())
                    c = Character.toUpperCase(c);

            }else {
                if (lower)
                    c = Character.toLowerCase(c);

                if (upper)
                    c = Character.toUpperCase(c);
            }

            builder.append(c);
        }

        return builder;
    }
}
