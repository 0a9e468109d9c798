/**
 * Handles presses on the lobby's buttons; each listener carries an index that chooses its action.
 * Indices above 8 belong to high-score rows and are offset by 9 into the lobby's highscoreEntries.
 * The last row either starts a race with no ghost or, like the other rows, requests that row's
 * ghost for the current level URL. Lower indices leave the lobby, open the register or login
 * prompt by setting the lobby's state, go back to the first menu page, or pick a level and request
 * its scores. All effects go through LobbyScene's fields and static accessors, GameData and
 * GameLogic.
 */
public final class LobbyListener implements ButtonListener {
    public int index;
    private final LobbyScene lobby;

    public LobbyListener(LobbyScene lobby, int idx) {
        this.lobby = lobby;
        index = idx;
    }

    public final void onPress() {
        if (index > 0x08) {
            // Index 9 + length - 1 is the last row, the one load labels Lonely Battle; with the 7
            // rows load creates, that is index 15.
            if (index == 0x09 + lobby.highscoreEntries.length - 1) {
                // With no names in the session the race starts at once with ghostData cleared,
                // instead of fetching a ghost.
                if (lobby.session.rowNames == null
                        || (lobby.session.rowNames != null && lobby.session.rowNames.length == 0x00)) {
                    GameData.track = LobbyScene.getLevelIndex(lobby);
                    ((RaceScene) GameData.screens[0x04]).ghostData = null;
                    GameLogic.clear();
                    GameData.switcher.switchTo(GameData.screens[0x05]);
                } else {
                    lobby.session
                            .requestGhost(lobby.highscoreEntries[index - 0x09].ghostId, LobbyScene.getLevelUrl(lobby));

                    lobby.selectedName = (lobby.highscoreEntries[index - 0x09].playerName);
                    lobby.selectedInfo = (lobby.highscoreEntries[index - 0x09].timeText);
                }
            } else {
                lobby.session.requestGhost(lobby.highscoreEntries[index - 0x09].ghostId, LobbyScene.getLevelUrl(lobby));
                lobby.selectedName = (lobby.highscoreEntries[index - 0x09].playerName);
                lobby.selectedInfo = (lobby.highscoreEntries[index - 0x09].timeText);
            }

            return;
        }

        switch (index) {
            case -1:
                lobby.session.cancel();
                GameLogic.clear();
                GameData.switcher.switchTo(GameData.screens[0x01]);
                return;
            case 0:
                lobby.prompt.show(0x04, GameData.texts.getString(0x1E));
                // State 0x10 makes LobbyScene.frame wait for the register prompt to close.
                lobby.state = 0x10;
                return;
            case 1:
                lobby.prompt.show(0x01, GameData.texts.getString(0x1C));
                // State 0x08 makes frame wait for the login prompt instead.
                lobby.state = 0x08;
                break;
            case 2:
                lobby.session.cancel();
                LobbyScene.getMenu(lobby).goTo(0x00);
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // The level buttons load creates carry indices 5 to 8, giving level indices 8 to
                // 11 and so levelPaths[0] to [3]; for example, index 5 gives level 8 and
                // levelPaths[0].
                LobbyScene.setLevelIndex(lobby, index + 0x03);
                LobbyScene.setLevelUrl(lobby, LobbyScene.getLevelPaths(lobby)[LobbyScene.getLevelIndex(lobby) - 0x08]);
                // If the score request is refused, the menu falls back to the first page.
                if (!lobby.session.requestScores(LobbyScene.getLevelUrl(lobby), lobby.highscoreEntries, LobbyScene
                        .getMenu(lobby))) {
                    LobbyScene.getMenu(lobby).goTo(0x00);
                    return;
                }

                // Every row is blanked and made unselectable until scores arrive; only the last
                // row is made selectable again as Lonely Battle.
                for (int i = 0x00; i < lobby.highscoreEntries.length; i++) {
                    lobby.highscoreEntries[i].setText("", "");
                    lobby.highscoreEntries[i].selectable = false;
                }

                lobby.highscoreEntries[lobby.highscoreEntries.length - 1]
                        .setText("!            Lonely Battle            !", "");
                lobby.highscoreEntries[lobby.highscoreEntries.length - 1].selectable = true;

                LobbyScene.getMenu(lobby).goTo(0x02);
                break;
            default:
                break;
        }
    }

    public final boolean canPress() {
        return true;
    }
}
