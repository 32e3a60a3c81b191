package pellevan.shared.manager

import pellevan.shared.common.IdGenerator

/**
 * The shared module's device id: a fresh id until a saved one is set.
 */
class DeviceIdManager(idGenerator: IdGenerator) {
    var value: String = idGenerator.generate()
}
