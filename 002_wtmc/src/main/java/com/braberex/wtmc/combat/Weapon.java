package com.braberex.wtmc.combat;

/**
 * 武器 1 基の runtime 状態マシン
 * ({@code IDLE -> COOLDOWN -> IDLE} (連射型) / {@code IDLE -> RELOADING -> IDLE})。
 * server tick ごとに {@link #tick} を呼び、{@link #tryFire} で発射する。
 */
public final class Weapon {
    private final WeaponSpec spec;
    private final AmmoSupply ammo;

    /** {@link Weapon} の runtime state。 */
    public enum State { IDLE, COOLDOWN, RELOADING }

    private State state = State.IDLE;
    private int ticksRemaining = 0;
    /** 現在の state に入った時点の duration。進捗計算に使う。 */
    private int currentStateDurationTicks = 0;
    public Weapon(WeaponSpec spec, AmmoSupply ammo) {
        this.spec = spec;
        this.ammo = ammo;
    }

    public WeaponSpec spec() { return spec; }
    public AmmoSupply ammo() { return ammo; }
    public State state() { return state; }

    /** 現在選択中の shell 名を返す (= {@code spec.shell(name)} で引く用)。 */
    public String selectedShell() { return ammo.selectedShell(); }

    /**
     * IDLE state かつ選択 shell があり、その残弾が 1 発以上なら発射可能。
     */
    public boolean isReady() {
        // Only IDLE counts as ready, so COOLDOWN and RELOADING block firing until tick returns the
        // weapon to IDLE.
        return state == State.IDLE && ammo.selectedShell() != null && ammo.selectedRemaining() > 0;
    }

    /**
     * COOLDOWN / RELOADING 中の進捗 (0.0 ~ 1.0)。IDLE は 1.0。state に入った時点の 0.0 から
     * 終了時の 1.0 に上がる。
     */
    public double reloadProgress() {
        if (state == State.IDLE || currentStateDurationTicks <= 0) return 1.0;
        // For example, a 50-tick reload with 20 ticks left gives 30 / 50 = 0.6.
        double elapsed = (double) (currentStateDurationTicks - ticksRemaining);
        return Math.max(0.0, Math.min(1.0, elapsed / (double) currentStateDurationTicks));
    }

    /** server tick ごとに呼ぶ: COOLDOWN / RELOADING を 1 tick 進め、終われば IDLE に戻す。 */
    public void tick() {
        if (state == State.IDLE) return;
        // The counter reaches 0 and the state ends on the same call, so a 3-tick cooldown entered
        // on the firing tick ends at the third tick.
        if (ticksRemaining > 0) ticksRemaining--;
        if (ticksRemaining > 0) return;
        switch (state) {
            case COOLDOWN -> state = State.IDLE;
            case RELOADING -> state = State.IDLE;
            default -> { /* unreachable */ }
        }
    }

    /**
     * 発射可能なら選択 shell を 1 発消費して handler に渡す。その後、連射型は
     * {@link WeaponSpec#fireIntervalTicks()} の cooldown、bomb は短い debounce、それ以外は
     * {@code reloadTicks} のリロードに入る。
     *
     * @param handler 発射を受け取るハンドラ (null 可)
     * @return 発射したら true、発射できなければ false
     */
    public boolean tryFire(FireHandler handler) {
        if (!isReady()) return false;
        String shellName = ammo.selectedShell();
        ShellSpec shell = spec.shell(shellName);
        // The shell is looked up before any round is consumed, so a selected name missing from the
        // spec costs no ammunition.
        if (shell == null) return false;
        if (!ammo.consumeSelected()) return false;
        // The round is already spent when the handler runs. With a null handler the round is still
        // consumed and the cooldown or reload still starts.
        if (handler != null) handler.onFire(shell, spec.dispersionMoa());
        if (spec.isSustainedFire()) { // mg / autocannon / rocket: 短い cooldown で連射
            enterState(State.COOLDOWN, spec.fireIntervalTicks());
        } else if (spec.isBomb()) {
            enterState(State.RELOADING, WeaponSpec.BOMB_RELEASE_DEBOUNCE_TICKS);
        } else {
            enterState(State.RELOADING, spec.reloadTicks());
        }
        return true;
    }

    /**
     * shell 切替時に呼ぶ: 連射型と bomb 以外はリロードに入る。
     */
    public void beginReloadForShellSwitch() {
        if (spec.isSustainedFire() || spec.isBomb()) return;
        // This restarts the full reload even if one is already running.
        enterState(State.RELOADING, spec.reloadTicks());
    }

    private void enterState(State s, int durationTicks) {
        this.state = s;
        // The duration is at least 1 tick, so a zero or negative reload still passes through the
        // state and progress never divides by zero.
        this.currentStateDurationTicks = Math.max(1, durationTicks);
        this.ticksRemaining = this.currentStateDurationTicks;
    }

}
