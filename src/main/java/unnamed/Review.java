/*
 * Parses a review record into public fields and prints them as key=value pairs joined by &.
 */
package unnamed;

public final class Review {
  public long poiId;
  public long reviewId;
  public String reviewerName = "";
  public int reviewType;
  public int rating;
  public String reviewTime = "";
  public String detail = "";

  public static Review fromRecord(TxNode root) {
    Review result = null;
    // A null node or any tag other than 193 gives null; values 1 to 4 and messages 0 to 2 are read
    // by position.
    if (root != null && root.getValue(0) == 193L) {
      result = new Review();
      result.poiId = root.getValue(1);
      result.reviewId = root.getValue(2);
      result.reviewType = (int) root.getValue(3);
      result.rating = (int) root.getValue(4);
      result.reviewerName = root.getMessage(0);
      result.reviewTime = root.getMessage(1);
      result.detail = root.getMessage(2);
    }
    return result;
  }

  public final String toString() {
    // Fields are appended as they are, with no escaping.
    return new StringBuffer().append("poiId=").append(poiId).append("&reviewType=").append(reviewType).append("&reviewId=").
            append(reviewId).append("&rating=").append(rating).append("&reviewerName=").append(reviewerName).append("&reviewTime=").append(reviewTime).
            append("&detail=").append(detail).toString();
  }
}
