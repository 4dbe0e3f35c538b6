// Map exits: moves the player to the next map when a tile at the edge is reached.
public final class PlotTrigger extends GameProgress {
    
    /**
     * Runs once when this trigger starts. It reads the player's tile position and, if that tile
     * lies inside one of the current map's exit regions, moves to the linked map. Each exit also
     * requires a specific value of moveDir. Pairing an exit with a moveDir value keeps the exit from
     * firing straight back on the map the player arrives on.
     */
    public final void onStart() {
        int i = getTileX();
        int j = getTileY();
        // Map ids with no case here have no exits, so the trigger returns without doing anything.
        switch (GameCanvas.camera.mapId) {
        default:
            return;

        case 101: // 'e'
            // Tile ranges use strict bounds. For example, i > 5 && i < 9 matches only columns 6, 7
            // and 8.
            if (i > 5 && i < 9 && j > 23 && moveDir == 1) {
                // The six arguments follow one pattern throughout this switch: target map, the
                // camera's tile x and y, the arrival tile x and y, and the moveDir to use there.
                // Each target's own exit check must not match the arrival position, or the player
                // would bounce back at once.
                GameCanvas.instance.switchMap(9, 7, 2, 11, 10, 1);
                return;
            }
            break;

        case 104: // 'h'
            if (i > 2 && i < 7 && j < 2 && moveDir == 0) {
                GameCanvas.instance.switchMap(105, 8, 16, 12, 24, 0);
                return;
            }
            break;

        case 105: // 'i'
            if (i > 10 && i < 13 && j > 23 && moveDir == 1) {
                GameCanvas.instance.switchMap(104, 0, 0 , 4, 1, 1);
                return;
            }
            break;

        // Maps 3 and 13 return explicitly, with the same effect as the default case.
        case 3: // '\003'
            return;

        case 13: // '\r'
            return;

        case 2: // '\002'
            if (i > 5 && i < 9 && j > 23 && moveDir == 1) {
                // More than 6 MB of total memory: refuse to go on
                if ((Runtime.getRuntime().totalMemory() >> 20) > 6L) {
                    // Resetting moveDir to 0 means this bottom-edge exit, which needs moveDir 1,
                    // cannot fire again until moveDir changes. This stops the message from repeating
                    // on every start.
                    moveDir = 0;
                    GameCanvas.instance.showMessage("\u672C\u6E38\u620F\u53EA\u80FD\u5728\u624B\u673A\u4E0A\u8FD0\u884C", 3);
                } else {
                    GameCanvas.instance.switchMap(4, 2, 20, 6, 28, 3);
                }
                return;
            }
            break;

        case 27: // '\033'
            if (i > 5 && i < 9 && j > 17 && moveDir == 1) {
                GameCanvas.instance.switchMap(26, 3, 0, 7, 1, 1);
                return;
            } else if (i == 3 && j == 4 && moveDir == 0) {
                GameCanvas.instance.switchMap(28, 6, 16, 10, 24, 0);
                return;
            }
            break;

        case 26: // '\032'
            if (i > 3 && i < 6 && j > 27 && moveDir == 1) {
                GameCanvas.instance.switchMap(23, 4, 0, 8, 6, 1);
                return;
            } else if (i > 4 && i < 9 && j < 2 && moveDir == 0) {
                GameCanvas.instance.switchMap(27, 3, 10, 7, 18, 0);
                return;
            }
            break;

        case 23: // '\027'
            // On these maps, column 29 is the right edge and uses moveDir 3, and column 0 is the
            // left edge and uses moveDir 2. The moveDir passed to switchMap matches the entry edge, so
            // arriving at column 1 with moveDir 3 cannot match the i == 29 exit.
            if (i == 29 && j > 9 && j < 15 && moveDir == 3) {
                GameCanvas.instance.switchMap(22, 0, 1, 1, 9, 3);
                return;
            } else if (i == 0 && j > 17 && j < 21 && moveDir == 2) {
                GameCanvas.instance.switchMap(24, 24, 9, 28, 17, 2);
                return;
            } else if (i > 6 && i < 9 && j == 5 && moveDir == 0) {
                GameCanvas.instance.switchMap(26, 0, 20, 4, 28, 0);
                return;
            }
            break;

        case 24: // '\030'
            if (i == 29 && j > 15 && j < 19 && moveDir == 3) {
                GameCanvas.instance.switchMap(23, 0, 11, 1, 19, 3);
                return;
            } else if (i > 6 && i < 10 && j == 2 && moveDir == 0) {
                GameCanvas.instance.switchMap(25, 9, 20, 13, 28, 0);
                return;
            }
            break;

        case 25: // '\031'
            if (i > 11 && i < 16 && j > 27 && moveDir == 1) {
                GameCanvas.instance.switchMap(24, 4, 0, 8, 3, 1);
                return;
            }
            break;

        case 22: // '\026'
            if (i == 29 && j > 6 && j < 15 && moveDir == 3) {
                GameCanvas.instance.switchMap(21, 0, 0, 1, 7, 3);
                return;
            } else if (i == 0 && j > 7 && j < 12 && moveDir == 2) {
                // This exit is gated on story progress kept in stats[1]. Below 34 it only shows a
                // message. Setting moveDir to 3 disables this moveDir-2 exit until moveDir changes, so
                // the message does not repeat.
                if (GameCanvas.gameData.stats[1] < 34) {
                    moveDir = 3;
                    GameCanvas.instance.showDialog("\u524D\u9762\u597D\u50CF\u5F88\u5371\u9669\u3002", true);
                } else {
                    GameCanvas.instance.switchMap(23, 24, 4, 28, 12, 2);
                }
                return;
            }
            break;

        case 21: // '\025'
            if (i == 29 && j > 8 && j < 14 && moveDir == 3) {
                GameCanvas.instance.switchMap(19, 0, 9, 1, 17, 3);
                return;
            } else if (i == 0 && j > 5 && j < 9 && moveDir == 2) {
                GameCanvas.instance.switchMap(22, 24, 3, 28, 11, 2);
                return;
            }
            break;

        case 19: // '\023'
            // Exits with an exact j and a short i list are interior doors rather than map edges.
            if ((i == 4 || i == 5) && j == 6 && moveDir == 0) {
                GameCanvas.instance.switchMap(20, 3, 10, 7, 18, 0);
                return;
            } else if (i == 29 && j > 11 && j < 16 && moveDir == 3) {
                GameCanvas.instance.switchMap(18, 0, 4, 1, 12, 3);
                return;
            } else if (i == 0 && j > 14 && j < 20 && moveDir == 2) {
                GameCanvas.instance.switchMap(21, 24, 3, 28, 11, 2);
                return;
            }
            break;

        case 17: // '\021'
            if (i == 0 && j > 11 && j < 18 && moveDir == 2) {
                GameCanvas.instance.switchMap(18, 24, 0, 28, 8, 2);
                return;
            } else if ((i == 26 || i == 27) && j == 4 && moveDir == 0) {
                GameCanvas.instance.switchMap(16, 3, 10, 7, 18, 0);
                return;
            }
            break;

        case 16: // '\020'
            if (i > 5 && i < 9 && j > 17 && moveDir == 1) {
                GameCanvas.instance.switchMap(17, 23, 0, 27, 4, 1);
                return;
            }
            break;

        case 14: // '\016'
            if (i == 29 && j > 1 && j < 8 && moveDir == 3) {
                GameCanvas.instance.switchMap(9, 0, 0, 1, 6, 3);
                return;
            } else if (i == 0 && j > 15 && j < 18 && moveDir == 2) {
                GameCanvas.instance.switchMap(15, 24, 12, 28, 20, 2);
                return;
            }
            break;

        case 15: // '\017'
            if (i == 29 && j > 17 && j < 24 && moveDir == 3) {
                GameCanvas.instance.switchMap(14, 0, 9, 1, 17, 3);
                return;
            }
            break;

        case 18: // '\022'
            if (i == 29 && j > 4 && j < 11 && moveDir == 3) {
                GameCanvas.instance.switchMap(17, 0, 6, 1, 14, 3);
                return;
            } else if (i == 0 && j > 9 && j < 15 && moveDir == 2) {
                GameCanvas.instance.switchMap(19, 24, 6, 28, 14, 2);
                return;
            }
            break;

        case 20: // '\024'
            if (i > 5 && i < 9 && j > 17 && moveDir == 1) {
                GameCanvas.instance.switchMap(19, 1, 0, 5, 7, 1);
                return;
            }
            break;

        case 31: // '\037'
            if (i > 10 && i < 13 && j > 23 && moveDir == 1) {
                GameCanvas.instance.switchMap(30, 0, 0, 4, 1, 1);
                return;
            }
            break;

        case 30: // '\036'
            if (i > 1 && i < 6 && j > 23 && moveDir == 1) {
                GameCanvas.instance.switchMap(29, 6, 0, 10, 1, 1);
                return;
            } else if (i > 2 && i < 7 && j < 2 && moveDir == 0) {
                GameCanvas.instance.switchMap(31, 8, 16, 12, 24, 0);
                return;
            }
            break;

        case 29: // '\035'
            if (i > 8 && i < 11 && j > 23 && moveDir == 1) {
                GameCanvas.instance.switchMap(28, 12, 0, 16, 1, 1);
                return;
            } else if (i > 4 && i < 15 && j < 2 && moveDir == 0) {
                GameCanvas.instance.switchMap(30, 0, 16, 4, 24, 0);
                return;
            }
            break;

        case 28: // '\034'
            if (i > 8 && i < 11 && j > 23 && moveDir == 1) {
                // The gate is reversed here: once stats[1] is above 38 the exit is blocked, and
                // moveDir 0 disables this moveDir-1 exit.
                if (GameCanvas.gameData.stats[1] > 38) {
                    moveDir = 0;
                    GameCanvas.instance.showDialog("\u90A3\u9762\u5DF2\u7ECF\u584C\u4E86\u3002", true);
                } else {
                    GameCanvas.instance.switchMap(27, 0, 0, 3, 4, 1);
                }
                return;
            } else if (i > 13 && i < 18 && j < 2 && moveDir == 0) {
                GameCanvas.instance.switchMap(29, 6, 16, 10, 24, 0);
                return;
            }
            break;

        case 5: // '\005'
            if ((i == 17 || i == 18) && j > 27 && moveDir == 1) {
                GameCanvas.instance.switchMap(4, 14, 0, 18, 1, 1);
                return;
            } else if (i == 0 && j > 4 && j < 7 && moveDir == 2) {
                GameCanvas.instance.switchMap(6, 24, 11, 28, 19, 2);
                return;
            }
            break;

        case 12: // '\f'
            if ((i == 4 || i == 5) && j > 27 && moveDir == 1) {
                // Only the exact value 17 blocks this exit. Any other value, higher or lower, lets
                // the player pass.
                if (GameCanvas.gameData.stats[1] == 17) {
                    moveDir = 0;
                    GameCanvas.instance.showDialog("\u8FD8\u662F\u5148\u627E\u627E\u8001\u677F\u7684\u513F\u5B50\u5427\u3002", true);
                } else {
                    GameCanvas.instance.switchMap(11, 15, 0, 19, 1, 1);
                }
                return;
            }
            break;

        case 11: // '\013'
            if (i > 17 && i < 22 && j < 2 && moveDir == 0) {
                GameCanvas.instance.switchMap(12, 1, 19, 5, 27, 0);
                return;
            } else if (i > 16 && i < 20 && j > 27 && moveDir == 1) {
                GameCanvas.instance.switchMap(10, 14, 0, 18, 1, 1);
                return;
            }
            break;

        case 10: // '\n'
            if (i > 16 && i < 21 && j < 2 && moveDir == 0) {
                GameCanvas.instance.switchMap(11, 14, 20, 18, 28, 0);
                return;
            } else if (i > 8 && i < 13 && j > 27 && moveDir == 1) {
                GameCanvas.instance.switchMap(9, 11, 0, 15, 1, 1);
                return;
            }
            break;

        case 9: // '\t'
            if (i == 29 && j > 11 && j < 17 && moveDir == 3) {
                // stats[1] == 14 blocks the right exit. Setting moveDir to 2 leaves the left exit (i
                // == 0, moveDir 2) as the only active one on this map.
                if (GameCanvas.gameData.stats[1] == 14) {
                    moveDir = 2;
                    GameCanvas.instance.showDialog("\u8FD8\u662F\u5148\u53BB\u4F11\u606F\u4E00\u4E0B\u5427\u3002", true);
                } else {
                    GameCanvas.instance.switchMap(8, 0, 0, 1, 6, 3);
                }
                return;
            } else if (i == 0 && j > 4 && j < 8 && moveDir == 2) {
                if (GameCanvas.gameData.stats[1] < 26) {
                    moveDir = 3;
                    GameCanvas.instance.showDialog("\u524D\u9762\u597D\u50CF\u5F88\u5371\u9669\u3002", true);
                } else {
                    GameCanvas.instance.switchMap(14, 24, 0, 28, 5, 2);
                }
                return;
            } else if (i > 12 && i < 18 && j < 2 && moveDir == 0) {
                // Each blocked exit sets moveDir to a value that no longer matches its own check,
                // which stops the message from firing every frame.
                if (GameCanvas.gameData.stats[1] < 16) {
                    moveDir = 1;
                    GameCanvas.instance.showDialog("\u524D\u9762\u597D\u50CF\u5F88\u5371\u9669\u3002", true);
                } else {
                    GameCanvas.instance.switchMap(10, 7, 20, 11, 28, 0);
                }
                return;
            } else if (j == 10 && i > 9 && i < 13 && moveDir == 0) {
                // With stats[1] at 14, this tile starts a script instead of changing map. It also
                // sets moveDir to 2, which disables this moveDir-0 check.
                if (GameCanvas.gameData.stats[1] == 14) {
                    moveDir = 2;
                    GameCanvas.instance.controller.runScript("/script/qigai.scr");
                } else {
                    GameCanvas.instance.switchMap(101, 3, 16, 7, 24, 0);
                }
                return;
            }
            break;

        case 8: // '\b'
            if (i == 29 && j > 1 && j < 4 && moveDir == 3) {
                GameCanvas.instance.switchMap(6, 0, 0, 1, 3, 3);
                return;
            } else if (i == 0 && j > 5 && j < 8 && moveDir == 2) {
                GameCanvas.instance.switchMap(9, 24, 6, 28, 14, 2);
                return;
            }
            break;

        case 6: // '\006'
            if (i == 29 && j > 17 && j < 20 && moveDir == 3) {
                GameCanvas.instance.switchMap(5, 0, 0, 1, 5, 3);
                return;
            } else if (i == 0 && j > 2 && j < 5 && moveDir == 2) {
                if (GameCanvas.gameData.stats[1] < 13) {
                    moveDir = 3;
                    GameCanvas.instance.showDialog("\u524D\u9762\u597D\u50CF\u5F88\u5371\u9669\u3002", true);
                } else {
                    GameCanvas.instance.switchMap(8, 24, 0, 28, 3, 2);
                }
                return;
            } else if (i == 22 && (j == 14 || j == 15) && moveDir == 2) {
                GameCanvas.instance.switchMap(7, 3, 10, 7, 18, 0);
                return;
            } else if (j == 15 && i == 21 && moveDir == 0) {
                GameCanvas.instance.switchMap(7, 3, 10, 7, 18, 0);
                return;
            }
            break;

        case 7: // '\007'
            if (i > 5 && i < 9 && j > 17 && moveDir == 1) {
                GameCanvas.instance.switchMap(6, 17, 7, 21, 15, 1);
                return;
            }
            break;

        case 4: // '\004'
            // As on map 6, two tiles lead to the same destination depending on moveDir.
            if (i == 6 && (j == 28 || j == 27) && moveDir == 2) {
                GameCanvas.instance.switchMap(2, 3, 16, 7, 24, 0);
                return;
            } else if (j == 29 && (i == 4 || i == 5) && moveDir == 0) {
                GameCanvas.instance.switchMap(2, 3, 16, 7, 24, 0);
                return;
            } else if (i > 16 && i < 20 && j < 2 && moveDir == 0) {
                GameCanvas.instance.switchMap(5, 14, 19, 18, 27, 0);
                return;
            }
            break;
        }
    }

}
