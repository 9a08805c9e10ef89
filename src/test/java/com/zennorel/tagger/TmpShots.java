package com.zennorel.tagger;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TmpShots {
	@Test
	public void shots() throws Exception {
		Start.licensed = true;
		File song = Fixtures.mp3(Fixtures.folder("Music"), "song.mp3", "Blue", "Coltrane", "3");
		Edit edit = EditTest.open(song);
		for (int i = 0; i < 3; i++) {
			edit.getTabHost().setCurrentTab(i);
			Fixtures.idleUntil(() -> true);
			Launch.screenshot(edit.getWindow().getDecorView(), "edit" + i);
		}
		Launch.print(edit.getWindow().getDecorView());
	}
}
