package lb.android.albert.utils;

/**
 * The events the app posts on the EventBus.
 */
public class MessageEvent {

    /**
     * Carries no data; its type alone is the message.
     */
    public static class MagazinesReloadedEvent {
    }

    public static class RecipesReloadedEvent {
    }

    public static class FlyersReloadedEvent {
    }

    public static class RecipeIsFavUpdatedEvent {
        public int recipeId;
        public boolean isFav;

        /**
         * isFav is the new state of the recipe's favourite mark.
         */
        public RecipeIsFavUpdatedEvent(int recipeId, boolean isFav) {
            this.recipeId = recipeId;
            this.isFav = isFav;
        }
    }

    /**
     * pageNum is the number of pages of the magazine now on disk.
     */
    public static class PageCompleteDownloaded {
        /**
         * With pageNum equal to the magazine's page count the download is complete.
         */
        public int magId;
        public int pageNum;

        public PageCompleteDownloaded(int magId, int pageNum) {
            this.magId = magId;
            this.pageNum = pageNum;
        }
    }

    public static class ShopListSelectedEvent {
        public int listId;

        public ShopListSelectedEvent(int listId) {
            this.listId = listId;
        }
    }
}
