package fleet.git.frontend

// Initial value of the expand-list state: the list starts expanded.
object ExpandListStateDefault : () -> Boolean {
  /**
   * With an empty commit list it stays true, because the header toggle is disabled.
   */
  override fun invoke(): Boolean = true
}
