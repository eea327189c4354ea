public final class Monster extends Actor {
}
