package fleet.git.frontend

/** Which ends of a change marker are rounded. */
enum class GitLineStatusRounding { Top, Bottom }
