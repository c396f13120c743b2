package com.samsung.android.samsungnetworklocation

import android.location.Location
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Listener handed to SpService; each location it receives is emitted by locationUpdate.
 */
class SpListener : ILocationListener.Stub() {
    companion object {
        fun create(): SpListener = SpListener()
    }

    private val locations = PublishSubject.create<Location>().toSerialized()

    fun locationUpdate(): Observable<Location> = locations

    override fun onLocationChanged(location: Location) {
        locations.onNext(location)
    }
}
