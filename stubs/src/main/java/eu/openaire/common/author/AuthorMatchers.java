package eu.openaire.common.author;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the author-matching library of another party, which is not used here: pairs the
 * authors of two lists, trying the steps in order, each author of either list matched at most once.
 */
public class AuthorMatchers {
	private AuthorMatchers() {}

	public static <A, B> List<AuthorMatch<A, B>> findMatches(List<A> base, List<B> enriching,
		List<AuthorMatcherStep<A, B>> steps) {
		List<AuthorMatch<A, B>> matches = new ArrayList<>();
		if (base == null || enriching == null) {
			return matches;
		}
		Set<Integer> matchedBase = new HashSet<>();
		Set<Integer> matchedEnriching = new HashSet<>();
		for (AuthorMatcherStep<A, B> step : steps) {
			for (int i = 0; i < base.size(); i++) {
				if (matchedBase.contains(i)) {
					continue;
				}
				for (int j = 0; j < enriching.size(); j++) {
					if (!matchedEnriching.contains(j) && step.matches(base.get(i), enriching.get(j))) {
						matches.add(new AuthorMatch<>(base.get(i), enriching.get(j)));
						matchedBase.add(i);
						matchedEnriching.add(j);
						break;
					}
				}
			}
		}
		return matches;
	}
}
