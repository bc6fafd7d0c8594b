package com.example.mylibrary;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_notification = 2131230848;
        
        private drawable() {
        }
    }
}
