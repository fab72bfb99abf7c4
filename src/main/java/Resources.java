/**
 * An empty subclass that adds nothing to ResourceLoader's static members.
 */
final class Resources extends ResourceLoader {}
