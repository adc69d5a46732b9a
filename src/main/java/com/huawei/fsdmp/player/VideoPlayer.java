/*
 * Declares a video player type with no members of its own, so all its behavior comes from the
 * inherited Player class.
 */
package com.huawei.fsdmp.player;

import jp.co.gartalin.fsdlna.ui.player.Player;

public class VideoPlayer extends Player{

}
