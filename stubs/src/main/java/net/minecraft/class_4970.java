// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's AbstractBlock (intermediary class_4970): a block kind and its settings. */
public abstract class class_4970 {
    protected final class_4970.class_2251 settings;

    protected class_4970(class_4970.class_2251 settings) {
        this.settings = settings;
    }

    /** Right-click on the block; the base block does nothing. */
    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) { // onUse
        return class_1269.field_5811;
    }

    /** What a block is made with. */
    public static class class_2251 {
        float hardness;
        float resistance;
        boolean collidable = true;
        boolean air;
        boolean water;
        class_3620 mapColor = class_3620.field_16023;
        class_2498 sounds = class_2498.field_11544;
        class_5321<class_2248> key;

        public static class_4970.class_2251 method_9637() { // create
            return new class_2251();
        }

        /** Settings like another block's (its key aside). */
        public static class_4970.class_2251 method_9630(class_4970 block) { // copy
            class_2251 s = new class_2251();
            class_2251 o = block.settings;
            s.hardness = o.hardness;
            s.resistance = o.resistance;
            s.collidable = o.collidable;
            s.air = o.air;
            s.water = o.water;
            s.mapColor = o.mapColor;
            s.sounds = o.sounds;
            return s;
        }

        public class_4970.class_2251 method_9626(class_2498 sounds) { // sounds
            this.sounds = sounds;
            return this;
        }

        public class_4970.class_2251 method_9632(float strength) { // strength (hardness and blast resistance)
            this.hardness = strength;
            this.resistance = strength;
            return this;
        }

        public class_4970.class_2251 method_9629(float hardness, float resistance) { // strength
            this.hardness = hardness;
            this.resistance = resistance;
            return this;
        }

        public class_4970.class_2251 method_31710(class_3620 color) { // mapColor
            this.mapColor = color;
            return this;
        }

        public class_4970.class_2251 method_63500(class_5321<class_2248> key) { // registryKey
            this.key = key;
            return this;
        }

        /** Nothing collides with the block. */
        public class_4970.class_2251 method_9634() { // noCollision
            this.collidable = false;
            return this;
        }

        class_4970.class_2251 air() {
            this.air = true;
            return method_9634();
        }

        class_4970.class_2251 water() {
            this.water = true;
            return method_9634();
        }
    }

    /** A block in the world (one state per block here: blocks have no properties). */
    public abstract static class class_4971 {
        protected final class_2248 block;

        protected class_4971(class_2248 block) {
            this.block = block;
        }

        public class_2248 method_26204() { // getBlock
            return block;
        }

        /** No tag data is loaded, so every tag is empty. */
        public boolean method_26164(class_6862<class_2248> tag) { // isIn
            return false;
        }

        public float method_26214(class_1922 world, class_2338 pos) { // getHardness
            return block.settings.hardness;
        }

        public boolean method_26215() { // isAir
            return block.settings.air;
        }

        public class_265 method_26220(class_1922 world, class_2338 pos) { // getCollisionShape
            return block.settings.collidable ? class_259.method_1077() : class_259.method_1073();
        }

        public class_3610 method_26227() { // getFluidState
            return block.settings.water ? class_3610.WATER : class_3610.EMPTY;
        }

        /** Right-click on this block: the block's use. */
        public class_1269 onUse(class_1937 world, class_1657 player, class_3965 hit) {
            return block.method_55766((class_2680) this, world, hit.method_17777(), player, hit);
        }
    }
}
