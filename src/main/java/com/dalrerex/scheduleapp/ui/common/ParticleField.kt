/*
 * Keeps particles in spawn order up to a fixed capacity, and ages, moves and removes expired ones
 * on each step.
 */
package com.dalrerex.scheduleapp.ui.common

import kotlin.collections.ArrayDeque

class ParticleField(private val capacity: Int) {

    private val pool = ArrayDeque<GoldParticle>()

    val particles: List<GoldParticle> get() = pool

    fun spawn(particle: GoldParticle) {
        // When full, the oldest particle is dropped first.
        if (pool.size >= capacity) pool.removeFirst()
        pool.addLast(particle)
    }

    fun step(dtSeconds: Float, gravity: Float) {
        val iterator = pool.iterator()
        while (iterator.hasNext()) {
            val particle = iterator.next()
            particle.ageSeconds += dtSeconds
            if (!particle.isAlive) {
                iterator.remove()
                continue
            }
            // Movement uses the velocity from before this step's gravity is added.
            particle.x += particle.vx * dtSeconds
            particle.y += particle.vy * dtSeconds
            particle.vy += gravity * dtSeconds
        }
    }
}
