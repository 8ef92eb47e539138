;; SKK dictionary: its lines are split by the first kana of the reading into SKK-JISYO.M.1 to .46 (Jisho.getIndx)
