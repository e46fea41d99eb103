/*
 * Empty tag type; the package-visible constructor ignores its builder argument.
 */
package unnamed;

final class SyntheticCtorTag
{
	private SyntheticCtorTag(ChannelPair pair)
	{
	}

	SyntheticCtorTag(ChannelPair pair, Builder builder)
	{
		this(pair);
	}
}
