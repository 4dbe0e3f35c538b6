// Map exits: moves the player to the next map when a tile at the edge is reached.
public final class PlotTrigger extends GameProgress {
    
    /**
     * Runs once when this trigger starts. It reads the player's tile position and, if that tile
     * lies inside one of the current map's exit regions, moves to the linked map. Each exit also
     * requires a specific value of stage. Pairing an exit with a stage value keeps the exit from
     * firing straight back on the map the player arrives on.
     */
    public final void onStart() {
        int i = getTileX();
        int j = getTileY();
        // Map ids with no case here have no exits, so the trigger returns without doing anything.
        switch (Game.world.mapId) {
        default:
            return;

        case 101: // 'e'
            // Tile ranges use strict bounds. For example, i > 5 && i < 9 matches only columns 6, 7
            // and 8.
            if (i > 5 && i < 9 && j > 23 && stage == 1) {
                // The six arguments follow one pattern throughout this switch: target map, two
                // values that look like an arrival window on the target map (compare 27, 3, 10, 7,
                // 18 with map 27's second exit check), and the stage to use there. Each target's
                // own exit check must not match the arrival position, or the player would bounce
                // back at once.
                Game.current.changeMap(9, 7, 2, 11, 10, 1);
                return;
            }
            break;

        case 104: // 'h'
            if (i > 2 && i < 7 && j < 2 && stage == 0) {
                Game.current.changeMap(105, 8, 16, 12, 24, 0);
                return;
            }
            break;

        case 105: // 'i'
            if (i > 10 && i < 13 && j > 23 && stage == 1) {
                Game.current.changeMap(104, 0, 0 , 4, 1, 1);
                return;
            }
            break;

        // Maps 3 and 13 return explicitly, with the same effect as the default case.
        case 3: // '\003'
            return;

        case 13: // '\r'
            return;

        case 2: // '\002'
            if (i > 5 && i < 9 && j > 23 && stage == 1) {
                // More than 6 MB of total memory: refuse to go on
                if ((Runtime.getRuntime().totalMemory() >> 20) > 6L) {
                    // Resetting stage to 0 means this bottom-edge exit, which needs stage 1,
                    // cannot fire again until stage changes. This stops the message from repeating
                    // on every start.
                    stage = 0;
                    Game.current.showMessage("\u672C\u6E38\u620F\u53EA\u80FD\u5728\u624B\u673A\u4E0A\u8FD0\u884C", 3);
                } else {
                    Game.current.changeMap(4, 2, 20, 6, 28, 3);
                }
                return;
            }
            break;

        case 27: // '\033'
            if (i > 5 && i < 9 && j > 17 && stage == 1) {
                Game.current.changeMap(26, 3, 0, 7, 1, 1);
                return;
            } else if (i == 3 && j == 4 && stage == 0) {
                Game.current.changeMap(28, 6, 16, 10, 24, 0);
                return;
            }
            break;

        case 26: // '\032'
            if (i > 3 && i < 6 && j > 27 && stage == 1) {
                Game.current.changeMap(23, 4, 0, 8, 6, 1);
                return;
            } else if (i > 4 && i < 9 && j < 2 && stage == 0) {
                Game.current.changeMap(27, 3, 10, 7, 18, 0);
                return;
            }
            break;

        case 23: // '\027'
            // On these maps, column 29 is the right edge and uses stage 3, and column 0 is the
            // left edge and uses stage 2. The stage passed to changeMap matches the entry edge, so
            // arriving at column 1 with stage 3 cannot match the i == 29 exit.
            if (i == 29 && j > 9 && j < 15 && stage == 3) {
                Game.current.changeMap(22, 0, 1, 1, 9, 3);
                return;
            } else if (i == 0 && j > 17 && j < 21 && stage == 2) {
                Game.current.changeMap(24, 24, 9, 28, 17, 2);
                return;
            } else if (i > 6 && i < 9 && j == 5 && stage == 0) {
                Game.current.changeMap(26, 0, 20, 4, 28, 0);
                return;
            }
            break;

        case 24: // '\030'
            if (i == 29 && j > 15 && j < 19 && stage == 3) {
                Game.current.changeMap(23, 0, 11, 1, 19, 3);
                return;
            } else if (i > 6 && i < 10 && j == 2 && stage == 0) {
                Game.current.changeMap(25, 9, 20, 13, 28, 0);
                return;
            }
            break;

        case 25: // '\031'
            if (i > 11 && i < 16 && j > 27 && stage == 1) {
                Game.current.changeMap(24, 4, 0, 8, 3, 1);
                return;
            }
            break;

        case 22: // '\026'
            if (i == 29 && j > 6 && j < 15 && stage == 3) {
                Game.current.changeMap(21, 0, 0, 1, 7, 3);
                return;
            } else if (i == 0 && j > 7 && j < 12 && stage == 2) {
                // This exit is gated on story progress kept in stats[1]. Below 34 it only shows a
                // message. Setting stage to 3 disables this stage-2 exit until stage changes, so
                // the message does not repeat.
                if (Game.gameProgress.stats[1] < 34) {
                    stage = 3;
                    Game.current.showMessage("\u524D\u9762\u597D\u50CF\u5F88\u5371\u9669\u3002", true);
                } else {
                    Game.current.changeMap(23, 24, 4, 28, 12, 2);
                }
                return;
            }
            break;

        case 21: // '\025'
            if (i == 29 && j > 8 && j < 14 && stage == 3) {
                Game.current.changeMap(19, 0, 9, 1, 17, 3);
                return;
            } else if (i == 0 && j > 5 && j < 9 && stage == 2) {
                Game.current.changeMap(22, 24, 3, 28, 11, 2);
                return;
            }
            break;

        case 19: // '\023'
            // Exits with an exact j and a short i list are interior doors rather than map edges.
            if ((i == 4 || i == 5) && j == 6 && stage == 0) {
                Game.current.changeMap(20, 3, 10, 7, 18, 0);
                return;
            } else if (i == 29 && j > 11 && j < 16 && stage == 3) {
                Game.current.changeMap(18, 0, 4, 1, 12, 3);
                return;
            } else if (i == 0 && j > 14 && j < 20 && stage == 2) {
                Game.current.changeMap(21, 24, 3, 28, 11, 2);
                return;
            }
            break;

        case 17: // '\021'
            if (i == 0 && j > 11 && j < 18 && stage == 2) {
                Game.current.changeMap(18, 24, 0, 28, 8, 2);
                return;
            } else if ((i == 26 || i == 27) && j == 4 && stage == 0) {
                Game.current.changeMap(16, 3, 10, 7, 18, 0);
                return;
            }
            break;

        case 16: // '\020'
            if (i > 5 && i < 9 && j > 17 && stage == 1) {
                Game.current.changeMap(17, 23, 0, 27, 4, 1);
                return;
            }
            break;

        case 14: // '\016'
            if (i == 29 && j > 1 && j < 8 && stage == 3) {
                Game.current.changeMap(9, 0, 0, 1, 6, 3);
                return;
            } else if (i == 0 && j > 15 && j < 18 && stage == 2) {
                Game.current.changeMap(15, 24, 12, 28, 20, 2);
                return;
            }
            break;

        case 15: // '\017'
            if (i == 29 && j > 17 && j < 24 && stage == 3) {
                Game.current.changeMap(14, 0, 9, 1, 17, 3);
                return;
            }
            break;

        case 18: // '\022'
            if (i == 29 && j > 4 && j < 11 && stage == 3) {
                Game.current.changeMap(17, 0, 6, 1, 14, 3);
                return;
            } else if (i == 0 && j > 9 && j < 15 && stage == 2) {
                Game.current.changeMap(19, 24, 6, 28, 14, 2);
                return;
            }
            break;

        case 20: // '\024'
            if (i > 5 && i < 9 && j > 17 && stage == 1) {
                Game.current.changeMap(19, 1, 0, 5, 7, 1);
                return;
            }
            break;

        case 31: // '\037'
            if (i > 10 && i < 13 && j > 23 && stage == 1) {
                Game.current.changeMap(30, 0, 0, 4, 1, 1);
                return;
            }
            break;

        case 30: // '\036'
            if (i > 1 && i < 6 && j > 23 && stage == 1) {
                Game.current.changeMap(29, 6, 0, 10, 1, 1);
                return;
            } else if (i > 2 && i < 7 && j < 2 && stage == 0) {
                Game.current.changeMap(31, 8, 16, 12, 24, 0);
                return;
            }
            break;

        case 29: // '\035'
            if (i > 8 && i < 11 && j > 23 && stage == 1) {
                Game.current.changeMap(28, 12, 0, 16, 1, 1);
                return;
            } else if (i > 4 && i < 15 && j < 2 && stage == 0) {
                Game.current.changeMap(30, 0, 16, 4, 24, 0);
                return;
            }
            break;

        case 28: // '\034'
            if (i > 8 && i < 11 && j > 23 && stage == 1) {
                // The gate is reversed here: once stats[1] is above 38 the exit is blocked, and
                // stage 0 disables this stage-1 exit.
                if (Game.gameProgress.stats[1] > 38) {
                    stage = 0;
                    Game.current.showMessage("\u90A3\u9762\u5DF2\u7ECF\u584C\u4E86\u3002", true);
                } else {
                    Game.current.changeMap(27, 0, 0, 3, 4, 1);
                }
                return;
            } else if (i > 13 && i < 18 && j < 2 && stage == 0) {
                Game.current.changeMap(29, 6, 16, 10, 24, 0);
                return;
            }
            break;

        case 5: // '\005'
            if ((i == 17 || i == 18) && j > 27 && stage == 1) {
                Game.current.changeMap(4, 14, 0, 18, 1, 1);
                return;
            } else if (i == 0 && j > 4 && j < 7 && stage == 2) {
                Game.current.changeMap(6, 24, 11, 28, 19, 2);
                return;
            }
            break;

        case 12: // '\f'
            if ((i == 4 || i == 5) && j > 27 && stage == 1) {
                // Only the exact value 17 blocks this exit. Any other value, higher or lower, lets
                // the player pass.
                if (Game.gameProgress.stats[1] == 17) {
                    stage = 0;
                    Game.current.showMessage("\u8FD8\u662F\u5148\u627E\u627E\u8001\u677F\u7684\u513F\u5B50\u5427\u3002", true);
                } else {
                    Game.current.changeMap(11, 15, 0, 19, 1, 1);
                }
                return;
            }
            break;

        case 11: // '\013'
            if (i > 17 && i < 22 && j < 2 && stage == 0) {
                Game.current.changeMap(12, 1, 19, 5, 27, 0);
                return;
            } else if (i > 16 && i < 20 && j > 27 && stage == 1) {
                Game.current.changeMap(10, 14, 0, 18, 1, 1);
                return;
            }
            break;

        case 10: // '\n'
            if (i > 16 && i < 21 && j < 2 && stage == 0) {
                Game.current.changeMap(11, 14, 20, 18, 28, 0);
                return;
            } else if (i > 8 && i < 13 && j > 27 && stage == 1) {
                Game.current.changeMap(9, 11, 0, 15, 1, 1);
                return;
            }
            break;

        case 9: // '\t'
            if (i == 29 && j > 11 && j < 17 && stage == 3) {
                // stats[1] == 14 blocks the right exit. Setting stage to 2 leaves the left exit (i
                // == 0, stage 2) as the only active one on this map.
                if (Game.gameProgress.stats[1] == 14) {
                    stage = 2;
                    Game.current.showMessage("\u8FD8\u662F\u5148\u53BB\u4F11\u606F\u4E00\u4E0B\u5427\u3002", true);
                } else {
                    Game.current.changeMap(8, 0, 0, 1, 6, 3);
                }
                return;
            } else if (i == 0 && j > 4 && j < 8 && stage == 2) {
                if (Game.gameProgress.stats[1] < 26) {
                    stage = 3;
                    Game.current.showMessage("\u524D\u9762\u597D\u50CF\u5F88\u5371\u9669\u3002", true);
                } else {
                    Game.current.changeMap(14, 24, 0, 28, 5, 2);
                }
                return;
            } else if (i > 12 && i < 18 && j < 2 && stage == 0) {
                // Each blocked exit sets stage to a value that no longer matches its own check,
                // which stops the message from firing every frame.
                if (Game.gameProgress.stats[1] < 16) {
                    stage = 1;
                    Game.current.showMessage("\u524D\u9762\u597D\u50CF\u5F88\u5371\u9669\u3002", true);
                } else {
                    Game.current.changeMap(10, 7, 20, 11, 28, 0);
                }
                return;
            } else if (j == 10 && i > 9 && i < 13 && stage == 0) {
                // With stats[1] at 14, this tile starts a script instead of changing map. It also
                // sets stage to 2, which disables this stage-0 check.
                if (Game.gameProgress.stats[1] == 14) {
                    stage = 2;
                    Game.current.scriptRunner.loadScript("/script/qigai.scr");
                } else {
                    Game.current.changeMap(101, 3, 16, 7, 24, 0);
                }
                return;
            }
            break;

        case 8: // '\b'
            if (i == 29 && j > 1 && j < 4 && stage == 3) {
                Game.current.changeMap(6, 0, 0, 1, 3, 3);
                return;
            } else if (i == 0 && j > 5 && j < 8 && stage == 2) {
                Game.current.changeMap(9, 24, 6, 28, 14, 2);
                return;
            }
            break;

        case 6: // '\006'
            if (i == 29 && j > 17 && j < 20 && stage == 3) {
                Game.current.changeMap(5, 0, 0, 1, 5, 3);
                return;
            } else if (i == 0 && j > 2 && j < 5 && stage == 2) {
                if (Game.gameProgress.stats[1] < 13) {
                    stage = 3;
                    Game.current.showMessage("\u524D\u9762\u597D\u50CF\u5F88\u5371\u9669\u3002", true);
                } else {
                    Game.current.changeMap(8, 24, 0, 28, 3, 2);
                }
                return;
            } else if (i == 22 && (j == 14 || j == 15) && stage == 2) {
                Game.current.changeMap(7, 3, 10, 7, 18, 0);
                return;
            } else if (j == 15 && i == 21 && stage == 0) {
                Game.current.changeMap(7, 3, 10, 7, 18, 0);
                return;
            }
            break;

        case 7: // '\007'
            if (i > 5 && i < 9 && j > 17 && stage == 1) {
                Game.current.changeMap(6, 17, 7, 21, 15, 1);
                return;
            }
            break;

        case 4: // '\004'
            // As on map 6, two tiles lead to the same destination depending on stage.
            if (i == 6 && (j == 28 || j == 27) && stage == 2) {
                Game.current.changeMap(2, 3, 16, 7, 24, 0);
                return;
            } else if (j == 29 && (i == 4 || i == 5) && stage == 0) {
                Game.current.changeMap(2, 3, 16, 7, 24, 0);
                return;
            } else if (i > 16 && i < 20 && j < 2 && stage == 0) {
                Game.current.changeMap(5, 14, 19, 18, 27, 0);
                return;
            }
            break;
        }
    }

}
