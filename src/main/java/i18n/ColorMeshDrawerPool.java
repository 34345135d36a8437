package i18n;

/**
 * The texts looked up by index (see ColorMeshDrawerKey.trIndexed): one row per text, one column
 * per language (0 the base language, 1 ja, 2 zh, 3 ko). The message tables are not part of this
 * tree, so there are no rows and an index lookup reports the text as not supported.
 */
class ColorMeshDrawerPool
{
  /**
   * No rows: every index is out of range, so no text is found.
   */
  static final String[][] rows = new String[0][];
}
