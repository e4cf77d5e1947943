/*
 * One entry of a loaded profile, as AssetLoader.profileEntries holds them.
 */
package unnamed;

public final class ProfileRecord
{
}
