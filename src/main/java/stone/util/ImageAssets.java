/*
 * Keeps the interface images needed for the whole run in static fields, filled once by loadImages.
 * It also offers getters for images used only on some screens. Each getter calls
 * GameUtil.loadImage on every call and stores nothing, so the caller decides how long the Image
 * lives.
 */
package stone.util;

import javax.microedition.lcdui.Image;

public final class ImageAssets {
        /**
         * Null until loadImages runs; GameMIDlet's constructor calls it before the canvas thread
         * starts.
         */
        public static Image backImage = null;
        public static Image arrowRightImage = null;
        public static Image arrowLeftImage = null;
        public static Image menuImage = null;
        public static Image smsImage = null;
        public static Image okImage = null;
        public static Image back1Image = null;
        public static Image pointImage;
        public static String code1 = "1";
        public static String code2 = "2";
        public static String code3 = "3";
        public static String code4 = "4";
        public static String code6 = "6";
        public static String code7 = "7";
        public static String code8 = "8";
        public static String code9 = "9";
        public static String code10 = "10";
        public static String code11 = "11";
        public static String code12 = "12";
        public static String code13 = "13";

        /**
         * Resource paths are passed to GameUtil.loadImage exactly as written, mostly without an
         * extension; one collection is requested after all eight images are loaded.
         */
        public static void loadImages() {
                backImage = GameUtil.loadImage("/u/back");
                arrowRightImage = GameUtil.loadImage("/u/arrowr");
                arrowLeftImage = GameUtil.loadImage("/u/arrowl");
                pointImage = GameUtil.loadImage("/u/point");
                menuImage = GameUtil.loadImage("/u/menu");
                smsImage = GameUtil.loadImage("/u/sms");
                okImage = GameUtil.loadImage("/u/ok");
                back1Image = GameUtil.loadImage("/u/back1");
                System.gc();
        }

        /**
         * Nothing is cached here, so a caller that draws this image repeatedly should keep the
         * returned Image.
         */
        public static Image getTalkImage() {
                return GameUtil.loadImage("/u/talk");
        }

        public static Image getDialogImage() {
                return GameUtil.loadImage("/u/dialog");
        }

        public static Image getWaitImage() {
                return GameUtil.loadImage("/u/wait");
        }

        public static Image getWaitingImage() {
                return GameUtil.loadImage("/u/waiting.png");
        }

        public static Image getCandleImage() {
                return GameUtil.loadImage("/u/candle");
        }

        public static Image getCourse1Image() {
                return GameUtil.loadImage("/u/course1");
        }

        public static Image getCourse2Image() {
                return GameUtil.loadImage("/u/course2");
        }

        /**
         * The getters for the /a directory follow the same load-on-every-call pattern.
         */
        public static Image getAvoidImage() {
                return GameUtil.loadImage("/a/avoid");
        }

        public static Image getSupplyImage() {
                return GameUtil.loadImage("/a/supply");
        }

        public static Image getFailImage() {
                return GameUtil.loadImage("/a/fail");
        }

        public static Image getUpImage() {
                return GameUtil.loadImage("/a/up");
        }

        public static Image getDefenseImage() {
                return GameUtil.loadImage("/a/defense");
        }
}
