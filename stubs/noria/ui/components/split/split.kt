// Stand-in for the host's noria.ui.components.split package (split directions).
package noria.ui.components.split

enum class SplitDirection { HORIZONTAL, VERTICAL }
