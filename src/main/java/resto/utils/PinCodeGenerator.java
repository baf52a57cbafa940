package resto.utils;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Generates random PIN codes that clash with none of the existing ones nor with the ones it has
 * already generated. The existing codes are read live from the given collection, so codes the
 * caller adds to it later are taken into account too.
 */
public class PinCodeGenerator {

    /** Two PIN codes clash only when they are equal. */
    public static final Comparator<String> FULLY_EQUALS_PIN_CODE_COMPARATOR = Comparator.naturalOrder();

    private static final String DIGITS = "0123456789";
    private static final String DIGITS_AND_LETTERS = DIGITS + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Random tries come before the full sweep. While few codes are taken, the first try nearly
     * always succeeds.
     */
    private static final int RANDOM_ATTEMPTS = 1000;

    private final Collection<String> existingPins;
    private final Comparator<String> clashComparator;
    private final String alphabet;
    private final int length;
    /**
     * Codes handed out by this instance. They are kept so no code is returned twice, even if the
     * caller never adds them to existingPins.
     */
    private final Set<String> generatedPins = new HashSet<>();
    private final Random random = new SecureRandom();

    /**
     * @param existingPins    codes in use (read on every generation)
     * @param clashComparator a new code clashes with a code when this comparator gives 0 for them
     * @param useLetters      whether codes may contain upper-case Latin letters besides digits
     * @param length          the number of characters of a code
     */
    public PinCodeGenerator(@NotNull Collection<String> existingPins, @NotNull Comparator<String> clashComparator,
                            boolean useLetters, int length) {
        // A length of zero would leave only the empty code.
        if (length <= 0) {
            throw Exceptions.illegalArgument("PIN code length must be positive: %s", length);
        }
        this.existingPins = existingPins;
        this.clashComparator = clashComparator;
        this.alphabet = useLetters ? DIGITS_AND_LETTERS : DIGITS;
        this.length = length;
    }

    /** A new random code; throws when every code of this length is taken. */
    @NotNull
    public String generatePin() {
        for (int attempt = 0; attempt < RANDOM_ATTEMPTS; attempt++) {
            StringBuilder pin = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                pin.append(alphabet.charAt(random.nextInt(alphabet.length())));
            }
            if (accept(pin.toString())) {
                return pin.toString();
            }
        }
        // Most codes are taken: go through all of them from a random start.
        double total = Math.pow(alphabet.length(), length);
        // Beyond a long's range the codes cannot be numbered for the sweep.
        if (total > Long.MAX_VALUE) {
            throw Exceptions.illegalState("Cannot find a free PIN code of length %s", length);
        }
        long count = (long) total;
        // floorMod keeps the start within [0, count) even for a negative random long.
        long start = Math.floorMod(random.nextLong(), count);
        for (long n = 0; n < count; n++) {
            // Wraps round past the last code, so each code is tried once.
            String pin = toPin((start + n) % count);
            if (accept(pin)) {
                return pin;
            }
        }
        throw Exceptions.illegalState("All %s PIN codes of length %s are taken", count, length);
    }

    private String toPin(long number) {
        char[] pin = new char[length];
        // Writes the number in base alphabet size, last digit at the end, padded on the left with
        // the alphabet's first character. With digits and length 4, 42 gives "0042".
        for (int i = length - 1; i >= 0; i--) {
            pin[i] = alphabet.charAt((int) (number % alphabet.length()));
            number /= alphabet.length();
        }
        return new String(pin);
    }

    private boolean accept(String pin) {
        // This instance's own codes are checked first. existingPins is read anew on each call, so
        // codes the caller adds later also count.
        if (clashes(pin, generatedPins) || clashes(pin, existingPins)) {
            return false;
        }
        generatedPins.add(pin);
        return true;
    }

    private boolean clashes(String pin, Collection<String> pins) {
        for (String existing : pins) {
            // Null entries are skipped, so the comparator never receives a null.
            if (existing != null && clashComparator.compare(existing, pin) == 0) {
                return true;
            }
        }
        return false;
    }
}
