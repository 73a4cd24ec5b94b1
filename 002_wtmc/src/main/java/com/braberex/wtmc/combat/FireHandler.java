package com.braberex.wtmc.combat;

/**
 * Strategy seam for fire paths: each implementation decides what gets spawned
 * when a weapon fires.
 */
public interface FireHandler {

    /**
     * Fire attempt.
     *
     * @param shell resolved shell spec
     * @param dispersionMoa weapon dispersion (MOA)
     */
    void onFire(ShellSpec shell, double dispersionMoa);
}
