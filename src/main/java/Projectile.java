public final class Projectile extends Actor {
}
