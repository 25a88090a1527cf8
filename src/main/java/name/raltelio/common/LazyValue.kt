/*
 * Computes the value once from the first caller's argument under double-checked locking; later
 * arguments are ignored.
 */
package name.raltelio.common

open class LazyValue<T, A : Any>(creator: (A) -> T) {
	@Volatile
	private var instance: T? = null
	private var creator: ((A) -> T)? = creator

	fun getInstance(arg: A): T {
		return instance ?: synchronized(this) {
			if (instance == null) {
				instance = creator!!(arg)
			}
			instance!!
		}
	}
}
