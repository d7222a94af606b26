/*
 * Groups small event-message classes under a holder that cannot be instantiated from outside. Two
 * of them carry a type value set by their constructor, a BoardType or an int. The rest hold no
 * data and signal by their class alone.
 */
package kr.co.solvobex.spww.common.util;

import kr.co.solvobex.spww.main.util.BoardType;

public class Events {

    private Events() {
    }

    public static class ArticleNeedUpdate {

        public BoardType type;

        public ArticleNeedUpdate(BoardType type) {
            this.type = type;
        }

    }

    /**
     * 로그인 -> 로그아웃
     */
    public static class UserDidLogout {

    }

    public static class DiaryNeedUpdate {

        public int type;

        public DiaryNeedUpdate(int type) {
            this.type = type;
        }

    }

    public static class ApplicationDidEnterBackground {

    }

    public static class ApplicationDidEnterForeground {

    }

    public static class Survey1DidFinish {

    }

    public static class PhoneAuthDidFinish {

    }

}
