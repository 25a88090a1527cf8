package com.garvatec.android

import java.io.Serializable

/** Ownership as it travels to OwnershipReceiver and the purchase screen. */
class CachedOwnership {
    /** [max]: the upgrade channel now owned. */
    class OwnershipEvent(@JvmField val max: Int) : Serializable
}
