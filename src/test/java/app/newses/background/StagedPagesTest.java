/*
 * Checks StagedPages, which stores pages for each profile in a folder under a byte cap and hands
 * them back through take.
 */
package app.newses.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StagedPagesTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void aPagePastTheCapIsRefused() throws Exception {
    var pages = new StagedPages(folder.getRoot(), 150, "p1");
    // The cap is 150, so the first 60-character page fits and the second is refused. Two bodies
    // make only 120, so the cap counts more than the bodies alone.
    assertTrue(pages.add("sync", "c0", "x".repeat(60)));
    assertFalse(pages.add("sync", "c1", "x".repeat(60)));
    assertEquals(1, pages.take("p1").size());
  }

  @Test
  public void takeGivesTheProfilesPagesInNumberOrderAndEmptiesTheStage() throws Exception {
    var mine = new StagedPages(folder.getRoot(), StagedPages.MAX_BYTES, "p1");
    // With eleven pages, sorting as text would put 10 before 2, so this checks that take keeps
    // them in number order.
    for (var index = 0; index < 11; index++) mine.add("sync", "c" + index, "{}");
    // This page belongs to p2 and must not appear in p1's take.
    new StagedPages(folder.getRoot(), StagedPages.MAX_BYTES, "p2").add("contents", null, "{}");
    var taken = mine.take("p1");
    assertEquals(11, taken.size());
    for (var index = 0; index < 11; index++) assertEquals("c" + index, taken.get(index).getString("since"));
    // take removes the profile field and leaves the folder empty, even the other profile's page.
    assertFalse(taken.get(0).has("profile"));
    assertEquals(0, folder.getRoot().list().length);
  }
}
