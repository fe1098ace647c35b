package eu.bratavex.dhp.common.author;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class AuthorNames {
	private AuthorNames() {}

	private static final Set<String> HONORIFICS = Set.of("dr", "prof", "mr", "mrs", "ms", "miss", "sir");

	/**
	 * A person's name in the form names are compared in: lower case, without accents, punctuation
	 * and honorifics, single spaced. For example "Dr. Márcus T. Whitlow" gives "marcus t whitlow".
	 */
	public static String normalize(String name) {
		if (name == null) {
			return null;
		}
		String plain = Normalizer
			.normalize(name, Normalizer.Form.NFD)
			.replaceAll("\\p{M}", "")
			.toLowerCase(Locale.ROOT)
			.replaceAll("[^\\p{L}\\p{N}]+", " ");
		return Arrays
			.stream(plain.trim().split(" "))
			.filter(token -> !HONORIFICS.contains(token))
			.collect(Collectors.joining(" "));
	}
}
