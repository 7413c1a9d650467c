/*
 * Searches a CharSequence for the earliest position, at or after a start index, where any listed
 * delimiter occurs, with case optionally ignored. It returns a pair holding that index and the
 * matched delimiter's length, or null when nothing matches. A single case-sensitive delimiter
 * takes one k_2.m lookup. Otherwise every position from the start is tried in turn against all
 * delimiters, through k_2.n for a String or k_2.o for any other CharSequence.
 */
package app.text;

import F0.p_2;

import K0.k_2;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class DelimiterSearch extends G0.h implements p_2 {
    /**
     * Elements are cast to String. When several match at the same index, the first one in list
     * order wins, because the inner loop stops at the first candidate whose region test passes.
     */
    public final List delimiters;
    public final boolean ignoreCase;

    public DelimiterSearch(List delimiters, boolean ignoreCase) {
        super(2);
        this.delimiters = delimiters;
        this.ignoreCase = ignoreCase;
    }

    // Finds the first delimiter occurring at or after the start index; yields (index, delimiter length) or null
    @Override
    public final Object m(Object receiver, Object start) {
        CharSequence text = (CharSequence) receiver;
        int startIndex = ((Number) start).intValue();
        G0.g_2.e(text, "$this$$receiver");
        List delimiters = this.delimiters;
        w0.c_2 result = null;
        boolean ignoreCase = this.ignoreCase;
        w0.c_2 found;
        search: {
            // Fast path for one case-sensitive delimiter; the size checks below repeat this guard
            // and cannot fire here.
            if (!ignoreCase && delimiters.size() == 1) {
                int size = delimiters.size();
                if (size == 0) {
                    throw new NoSuchElementException("List is empty.");
                }

                if (size != 1) {
                    throw new IllegalArgumentException("List has more than one element.");
                }

                String delimiter = (String) delimiters.get(0);
                int index = k_2.m(text, delimiter, startIndex, 4);
                // A negative index from the lookup means no match, and the result becomes null.
                if (index >= 0) {
                    found = new w0.c_2(index, delimiter);
                } else {
                    found = null;
                }
            } else {
                // Negative starts are clamped to 0 only on this path; the fast path hands
                // startIndex on to k_2.m unchanged.
                startIndex = startIndex < 0 ? 0 : startIndex;
                H0.a_2 indices = new H0.c_2(startIndex, text.length(), 1);
                // The scan covers startIndex up to and including last; a start past last skips the
                // loop and yields null.
                int last = indices.c;
                if (text instanceof String) {
                    if (startIndex <= last) {
                        while (true) {
                            Iterator iterator = delimiters.iterator();
                            Object candidate;
                            String delimiter;
                            do {
                                if (!iterator.hasNext()) {
                                    // Running out of candidates leaves null, which means nothing
                                    // matched at this position.
                                    candidate = null;
                                    break;
                                }

                                candidate = iterator.next();
                                delimiter = (String) candidate;
                            } while (!k_2.n(delimiter, (String) text, startIndex, delimiter.length(), ignoreCase));

                            String match = (String) candidate;
                            if (match != null) {
                                found = new w0.c_2(startIndex, match);
                                break search;
                            }

                            // Stops after testing last; otherwise it moves on by one character and
                            // retries every delimiter.
                            if (startIndex == last) {
                                break;
                            }

                            startIndex++;
                        }
                    }

                    found = null;
                } else {
                    if (startIndex <= last) {
                        while (true) {
                            Iterator iterator = delimiters.iterator();
                            Object candidate;
                            String delimiter;
                            do {
                                if (!iterator.hasNext()) {
                                    candidate = null;
                                    break;
                                }

                                candidate = iterator.next();
                                delimiter = (String) candidate;
                            } while (!k_2.o(delimiter, text, startIndex, delimiter.length(), ignoreCase));

                            String match = (String) candidate;
                            if (match != null) {
                                found = new w0.c_2(startIndex, match);
                                break search;
                            }

                            // Same stop rule as the String branch.
                            if (startIndex == last) {
                                break;
                            }

                            startIndex++;
                        }
                    }

                    found = null;
                }
            }
        }

        // Turns (index, delimiter) into (index, delimiter length); for example, ", " found at 5
        // yields (5, 2).
        if (found != null) {
            Integer length = ((String) found.c).length();
            result = new w0.c_2(found.b, length);
        }
        return result;
    }
}
